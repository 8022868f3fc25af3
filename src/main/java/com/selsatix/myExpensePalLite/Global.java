/*
 * Keeps state for the whole process: the decrypted Preferences, StoredValues, one shared DBAdapter
 * and a CryptoHelper keyed by the password. Loading must build ciphers from the password before
 * reading the file. Saving builds them again from the preferences' PIN.
 */
package com.selsatix.myExpensePalLite;

import android.content.Context;

public final class Global {

    public static final String PREF_FILE_NAME = "PrefFile";

    public static Preferences preferences = null;
    public static StoredValues values = new StoredValues();

    private static DBAdapter db = null;

    private static CryptoHelper ch = null;

    /**
     * Does nothing until preferences are loaded. Saving replaces the ciphers with ones built from
     * the PIN.
     */
    public static void updatePreferences(Context context){
        if(preferences!=null) {
            preferences.initDB(context);
            FileUtils.savePreferences(context, preferences);
        }
    }

    /**
     * Loads the encrypted preferences file using the given password
     * @param context
     * @param password
     * @return the loaded preferences, or null if they could not be loaded
     */
    public static Preferences loadPreferences(Context context, String password) {
        // Ciphers must exist before the read, because FileUtils.loadPreferences returns null when
        // there is no decryption cipher. A wrong password or an unreadable file also leaves
        // preferences null.
        setCh(password);
        SecurityUtils.createCiphers(password);
        preferences = FileUtils.loadPreferences(context);
        if(preferences!=null)
            preferences.initDB(context);
        return preferences;
    }

    public static void setCh(String password) {
        ch = new CryptoHelper(1);
        ch.setPassword(password);
    }

    public static CryptoHelper getCh() {
        return ch;
    }

    public static void setDb(final DBAdapter mDB) {
        db = mDB;
    }

    public static void setDb(final Context context) {
        db = new DBAdapter(context);
        db.open();
    }

    public static DBAdapter getDb() {
        return db;
    }


}
