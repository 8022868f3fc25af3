package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Stores the user's email in the protected preferences; with an email stored the start screen
 * offers Activate (Options) instead of Register. No key is issued here.
 */
public class Registration extends Activity {

	private Context mContext = null;
	private EditText mEmail = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The theme is set before setContentView so the layout is inflated with it.
		mContext.setTheme(R.style.CarbonGrayTheme);
		setContentView(R.layout.register);

		mEmail = (EditText)findViewById(R.id.txtEmail);
		Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed, so an address of only spaces counts as empty and the screen stays open.
				String email = mEmail.getText().toString().trim();
				if (email.equals("")) {
					Toast.makeText(mContext, "Enter an email address", Toast.LENGTH_SHORT).show();
				}
				else {
					// Set first, then written out by updatePreferences; the next start reads it
					// back and offers Activate.
					Global.preferences.setEmail(email);
					Global.updatePreferences(mContext);
					finish();
				}
			}
		});
	}
}
