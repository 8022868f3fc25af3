/*
 * Static helpers. They format and parse currency, numbers and dates in the default locale, create
 * and check registration keys by swapping digits, and open database adapters.
 */
package com.selsatix.myExpensePalLite;

import android.content.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public final class GeneralFunctions {
	
	/* format currency fields */
	
	public static String formatCurrency(float amount) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();

		String strNumber = nf.format(amount);

		return strNumber;
	}
	
	/**
	 * Parses with a plain DecimalFormat, so a currency symbol at the start makes parsing fail. Any
	 * parse failure returns 0. In a US locale "12.50" gives 12.5, while "$12.50" gives 0.
	 */
	public static float parseCurrency(String formattedamount) {
		float dblAmount = 0;

		NumberFormat nf = NumberFormat.getCurrencyInstance();
		DecimalFormat df=(DecimalFormat) DecimalFormat.getInstance();
		df.setMinimumFractionDigits(nf.getMinimumFractionDigits());
		df.setMaximumFractionDigits(nf.getMaximumFractionDigits());
		
		try {
			Number number = df.parse(formattedamount);
			if (number != null) {
				dblAmount = number.floatValue();
			}
		} catch (ParseException e) {
			// Do nothing
		}

		return dblAmount;
	}
	
	/* format date fields */
	
	public static String formatDateLong(long timaMilliseconds) {
		// DateFormat.format accepts a Number and reads it as epoch milliseconds. It uses the
		// default style and locale.
		String strDate = DateFormat.getDateInstance().format(Long.valueOf(timaMilliseconds));
		return strDate;
	}
	
	public static String toFixedCurrency(float f) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		DecimalFormat df=(DecimalFormat) DecimalFormat.getInstance();
		df.setMinimumFractionDigits(nf.getMinimumFractionDigits());
		df.setMaximumFractionDigits(nf.getMaximumFractionDigits());
		return df.format(f);
	}
	
	public static String toFixed(float f, int decimalplaces) {
		DecimalFormat df=(DecimalFormat) DecimalFormat.getInstance();
		df.setMinimumFractionDigits(decimalplaces);
		df.setMaximumFractionDigits(decimalplaces);
		return df.format(f);
	}
	
	/**
	 * Adds the offset, then replaces each decimal digit d of the sum with charmap[d]. For example,
	 * 1 becomes 4, 7 becomes 3 and 8 becomes 1.
	 */
	public static long generateKey(long serial) {
		final Long OffsetValue = new Long("2361487156789");
		serial=serial+OffsetValue;
		String strSerial = ""+serial;
		String strKey = "";
		int[] charmap = new int[] {0,4,5,6,7,8,9,3,1,2};
		int length = strSerial.length();
		String strChar;
		for (int iCount=0; iCount<length; iCount++) {
			strChar=strSerial.substring(iCount,iCount+1);
			strKey = strKey + charmap[Integer.parseInt(strChar)];
		}
		
		return strKey.length()>0?Long.parseLong(strKey):-1;
	}
	
	/**
	 * This charmap reverses the one in generateKey: 4 maps back to 1, 3 to 7 and 1 to 8. After
	 * mapping, the offset is subtracted. The method returns 1 only when the result equals serial,
	 * and 0 otherwise, including whenever serial or key is not positive.
	 */
	public static int checkKey(long serial, long key){
		
		if (serial>0 && key>0) {
			int[] charmap = new int[] {0,8,9,7,1,2,3,4,5,6};
			String strSerial = "";
			
			String strKey = key + "";
			
			int length = strKey.length();
			String character;
			for (int iCount=0; iCount<length; iCount++) {
				character = strKey.substring(iCount,iCount+1);
				strSerial = strSerial + charmap[Integer.parseInt(character)];
			}
			
			long lngSerial = Long.parseLong(strSerial);
			final Long OffsetValue = new Long("2361487156789");
			long unoffsetSerial = lngSerial - OffsetValue;
			return (unoffsetSerial == serial ? 1 : 0);
		}
		return 0;
	}

	/**
	 * A positive key is shown as is, and -1 shows the invalid-key prompt. Zero and any other
	 * negative value show the entry prompt.
	 */
	public static String getKeySummary(long keyuser){
		String strActivationText = "Enter a registration key";; 

		if (keyuser > 0)
			strActivationText = keyuser + "";
		else if (keyuser == -1)
			strActivationText = "Invalid key, enter another key";

		return strActivationText;
	}
	
	/**
	 * Opens the adapter right away, and the caller must close it. The methods in Expense close it
	 * only after checking isOpen.
	 */
	public static DBAdapter getDBAdapter(Context ctx) {
		DBAdapter db = new DBAdapter(ctx); 
		db.open();
		
		return db;
	}
	
	/**
	 * Method to escape a string by replacing the SQLite reserved single quote with a double 
	 * @param strValue
	 * @return the escaped string
	 */
	public static String escapeString(final String strValue) {
		// Doubles every single quote, so "it's" becomes "it''s". A null argument throws
		// NullPointerException.
		return strValue.replace("'", "''");
	}
}
