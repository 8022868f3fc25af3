/*
 * On start, an existing preferences file is decrypted with ciphers built from a fixed string.
 * Without a file, a default Preferences is written, and saving builds ciphers from its PIN.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class ExpenseCrypt extends Activity {

	private Context mContext = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialise variables
		mContext = this;

		/* If a preferences file exists, load it; otherwise create one */
		if (FileUtils.preferencesExist(mContext)) {
			SecurityUtils.createCiphers("12345");
			FileUtils.loadPreferences(mContext);
		}
		else {
			Preferences prefs = FileUtils.loadPreferences(mContext);
			if (prefs == null) prefs = new Preferences();
			FileUtils.savePreferences(mContext, prefs);
		}
	}
		
}
