/*
 * Shows the about screen in the gray theme, using the lite layout only when the start intent
 * carries a true "isLite" extra.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.os.Bundle;

public class ViewAbout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.CarbonGrayTheme);

		Bundle extras = getIntent().getExtras();
		// With no extras at all, the full layout is shown.
		boolean isLite = extras != null ? extras.getBoolean("isLite") : false;
		if (isLite) {
			setContentView(R.layout.aboutlite);
		}
		else {
			setContentView(R.layout.about);
		}
	}
}
