package com.selsatix.myExpensePalLite;

import android.content.Context;
import android.util.Log;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * All preference file access goes through one lock, so a save and a load never interleave.
 */
public class FileUtils {
	public static final String LOG_TAG = "ExpenseCrypt";

	public static final String PREFERENCES_FILE_NAME = "preferences";

	private static final Object lock = new Object();
	
	/* check whether the preferences file exists */
	public static boolean preferencesExist(Context context) {
		 synchronized(lock) {
            File f = context.getFileStreamPath(PREFERENCES_FILE_NAME);
            return f.exists();
        }
	}

	/* save preferences */
	public static int savePreferences(Context context, Preferences preferences) {
        File file=null;
		if(preferencesExist(context))
        {
            file = context.getFileStreamPath(PREFERENCES_FILE_NAME);
        }
        else {
            try {
                file = new File(context.getFilesDir()+"/"+PREFERENCES_FILE_NAME);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		// This replaces the global ciphers, so later loads decrypt with this PIN.
		SecurityUtils.createCiphers(""+preferences.getPin());
		Cipher cipher = SecurityUtils.getEncryptionCipher();
		return savePreferences(file, cipher, preferences);
	}
		
	public static int savePreferences(File f, Cipher cipher, Preferences preferences) 
	{
		synchronized(lock) {
            // file names
            String prefix = MessageFormat.format("t.{0,date,yyyyMMdd}-{0,time,HHmmss}.", new Date());
            File parent = f.getParentFile();
            File fnew = new File(parent, prefix + "new");
            File fold = new File(parent, prefix + "old");

            // find filenames that are not used
            int trial = 0;
            // The counter is added only after the plain names are taken, giving new0, new1, and so
            // on.
            while (fnew.exists() || fold.exists()) {
                fnew = new File(parent, prefix + "new" + trial);
                fold = new File(parent, prefix + "old" + trial);
                trial += 1;
            }

            // save to file
            ObjectOutputStream oos = null;
            try {
                // The cipher stream emits its final block only on close, and close runs in finally
                // before any rename below.
                oos = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(fnew), cipher));
                oos.writeObject(preferences);
            }
            catch (Exception e) {
                // delete file (if possible) that most certainly has been corrupted
                Log.d(LOG_TAG, "FileUtils.savePreferences: could not write preferences file");
                fnew.delete();
                // notify failure
                return R.string.error_save_preferences;
            }
            finally {
                try {
                    if (oos != null) oos.close();
                }
                catch (IOException e) {
                    // failed to close the stream
                    // nothing we can do if the stream could not be closed...
                }
            }

            // move current file to "old", but only if it exists
            if (f.exists() && !f.renameTo(fold)) {
                // failed to rename the current file
                // delete newly saved file
                Log.d(LOG_TAG, "FileUtils.savePreferences: could not move existing file");
                fnew.delete();
                return R.string.error_cannot_move_existing;
            }

            // move new file to the actual name
            if (!fnew.renameTo(f)) {
                // failed to rename file, restore the old one
                Log.d(LOG_TAG, "FileUtils.savePreferences: could not move new file");
                // On a first save no "old" file exists, so this rename fails and the target stays
                // absent.
                fold.renameTo(f);
                fnew.delete();
                return R.string.error_cannot_move_new;
            }

            // delete old file
            // failing to delete the old file is not a problem
            if (!fold.delete()) {
                // could not delete "fold"
                Log.d(LOG_TAG, "FileUtils.saveSecrets: could not delete old file");
            }

            Log.d(LOG_TAG, "FileUtils.saveSecrets: done");

            return 0;
        }
	}
		
	/* load preferences */
	public static Preferences loadPreferences(Context context) 
	{
		synchronized(lock) {
            Log.d(LOG_TAG, "FileUtils.loadPreferences");

            Preferences preferences = null;
            Cipher cipher = SecurityUtils.getDecryptionCipher();
            if (cipher == null) return null;
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(PREFERENCES_FILE_NAME);
                ois = new ObjectInputStream(new CipherInputStream(fis, cipher));
                preferences = (Preferences)ois.readObject();
            }
            catch (Exception e) {
            }
            finally {
                try {
                    // Closing the object stream also closes the file stream beneath it.
                    if (ois != null) ois.close();
                    else if (fis != null) fis.close();
                }
                catch (IOException e) {
                    // failed to close the stream
                    // nothing we can do if the stream could not be closed...
                }
            }

            return preferences;
        }
	}

	/* delete preferences */
	public static boolean deletePreferences(Context context) {
		synchronized(lock) {
            return context.deleteFile(PREFERENCES_FILE_NAME);
        }
	}

	//*** DATABASE UTILITIES ***//

	/* export expenses */
	public static boolean exportExpenses(final Expense[] expenses, final String fileName)
	{
		if (expenses == null) return false;
		if (expenses.length == 0) return false;

		final String headers[] = {"Expense Name", "Expense Type", "Amount", "Date", "Category", "Account", "Memo"};
		// One row array is reused, so each writeNext must consume it before the next row
		// overwrites it.
		final String[] displaydata = new String[headers.length];

		CSVWriter writer = null;
		try {
			writer = new CSVWriter(new FileWriter("/sdcard/" + fileName + ".csv"));
			 
			//Write the record to file
			writer.writeNext(headers);
			
			for (Expense expense : expenses) {
				displaydata[0] = expense.getExpenseName();
				displaydata[1] = expense.getExpenseTypeName();
				displaydata[2] = GeneralFunctions.formatCurrency(expense.getAmount());
				displaydata[3] = GeneralFunctions.formatDateLong(expense.getDate());
				// Each expense's category and account name costs its own database open.
				displaydata[4] = expense.getCategoryName();
				displaydata[5] = expense.getAccountName();
				displaydata[6] = expense.getMemo();
				
				writer.writeNext(displaydata);
			}
		    
		} catch (Exception e) {
			Log.e(LOG_TAG, "exportSecrets", e);
			return false;
			
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// a failure to close the writer counts as a failed export
					return false;
				}
			}
		} 
		// if we have not yet returned, everything succeeded...
		return true;
	}
}
