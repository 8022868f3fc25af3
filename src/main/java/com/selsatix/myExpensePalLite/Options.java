/*
 * Builds the app's settings screen in code and keeps two stores in step: the shared
 * Global.preferences object, which is saved through Global.updatePreferences, and the private
 * "PrefFile" SharedPreferences. onCreate takes a reference to Global.preferences, builds the
 * hierarchy with createPreferenceHierarchy, and only then links the PIN entries to the
 * "requirePin" checkbox. Each entry's change listener writes the new value to one of the two
 * stores, refreshes its summary and returns true to accept the edit; the PIN entry may return
 * false to refuse it. PIN changes go through Preferences.setPin, which re-encrypts the database
 * whenever the value actually changes.
 */
package com.selsatix.myExpensePalLite;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

public class Options extends PreferenceActivity{
	
	//Constants
	public static final String PREF_FILE_NAME = "PrefFile";
		
	//Variables
	private Context mContext = null;
	/**
	 * Package-private handle on the "PrefFile" store, opened in onCreate; the listeners read and
	 * write the PIN-attempt limit, tab, sort and totals settings here.
	 */
	SharedPreferences mPreferences = null;
	/**
	 * Reference taken from Global.preferences in onCreate and used only to seed summaries; the
	 * listeners fetch Global.preferences again each time they run.
	 */
	private Preferences preferences = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// Kept for the anonymous listeners, which pass it to Global.updatePreferences and
		// Preferences.initDB.
		mContext = this;
		mPreferences = this.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		
		preferences = Global.preferences;
		// The screen must be attached before the next two lines, since findPreference searches the
		// attached hierarchy and setDependency needs the "requirePin" key to exist in it.
		setPreferenceScreen(this.createPreferenceHierarchy());
		// While "requirePin" is unchecked, the PIN and max-attempts entries are disabled.
		getPreferenceManager().findPreference("pin").setDependency("requirePin");
		getPreferenceManager().findPreference("maxPinAttempts").setDependency("requirePin");
		
	}
	
	/**
	 * Creates five categories in order (user info, PIN, tab, sort, totals) and wires a listener to
	 * each entry; it returns the root, which onCreate then attaches.
	 */
	private PreferenceScreen createPreferenceHierarchy() {
		
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
               
        //User Info Pref Cat
        PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle("User Information");
        root.addPreference(inlinePrefCat);

        //Preference - Key
        EditTextPreference editTextPref = new EditTextPreference(this);
        editTextPref.setDialogTitle("Enter Key");
        editTextPref.setKey("key");
        editTextPref.setTitle("Registration Key");
        editTextPref.setSummary(GeneralFunctions.getKeySummary(preferences.getKey()));
        editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Empty text is treated as key 0, so clearing the field still goes through the
				// check below instead of failing to parse.
				long theKey = Long.parseLong((newValue.toString().equals(""))?"0":newValue.toString());
		    	Preferences preferences = Global.preferences;
				long serial = preferences.getSerial();
		    
				// A result of 1 stores the key and clears the lite flag, and 0 stores -1 and sets
				// it; any other result leaves Global.preferences unchanged.
				switch(GeneralFunctions.checkKey(serial, theKey)){
			    case 1:
			    	preferences.setKey(theKey);
			    	preferences.setIsLite(false);
                    Global.updatePreferences(mContext);
			    	preference.setSummary(GeneralFunctions.getKeySummary(theKey));
			    	break;
			    case 0:
			    	preferences.setKey(-1);
			    	preferences.setIsLite(true);
                    Global.updatePreferences(mContext);
			    	preference.setSummary(GeneralFunctions.getKeySummary(-1));
			    	break;
			    }
			// The edit is accepted whatever the check returned, so the typed text is persisted
			// under "key" even when it was rejected as a key.
			return true;
			}
        });
        editTextPref.setPersistent(true);
        EditText keytext = editTextPref.getEditText();
        keytext.setInputType(InputType.TYPE_CLASS_NUMBER);
        inlinePrefCat.addPreference(editTextPref);
        
        //Preference - Email
        final EditTextPreference emailPref = new EditTextPreference(this);
        emailPref.setDialogTitle("Enter Email");
        emailPref.setKey("email");
        emailPref.setTitle("Email Address");
        String email = preferences.getEmail();
        // An empty stored email shows a prompt in place of a blank summary.
        if (!"".equals(email)){
	        emailPref.setSummary(""+preferences.getEmail());
        } else {
        	emailPref.setSummary("Enter an email address");
        }
        emailPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		Preferences preferences = Global.preferences;
         		preferences.setEmail(newValue.toString());
        		Global.updatePreferences(mContext);
        		preference.setSummary(newValue.toString());
              		return true;
	  		}
        });
        emailPref.setPersistent(true);
        EditText emailtext = emailPref.getEditText();
        emailtext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inlinePrefCat.addPreference(emailPref);
             
        //Pin Pref Cat
        PreferenceCategory pinPrefCat = new PreferenceCategory(this);
        pinPrefCat.setTitle("PIN Preferences");
        root.addPreference(pinPrefCat);
        
        //require pin
        boolean requirePin;
        // A PIN equal to 1234, the value a new Preferences object starts with, counts as no PIN,
        // so the checkbox starts checked only when another PIN has been saved.
        if(Global.preferences.getPin() != 1234){
        	requirePin = true;
        }else{
        	requirePin = false;
        }
        
        final CheckBoxPreference togglePref = new CheckBoxPreference(this);
        togglePref.setKey("requirePin");
        togglePref.setTitle("Require PIN");
        togglePref.setSummary("Require a PIN to start the app");
        togglePref.setChecked(requirePin);
        togglePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// The new checkbox state is also written by hand into "PrefFile", the store this
        		// screen's other readers use.
        		SharedPreferences.Editor editor = mPreferences.edit();
        	    editor.putBoolean("requirePin", (Boolean)newValue);
        	    editor.commit();
        	    if(!(Boolean)newValue) {
        	    	// Turning the PIN off restores 1234; if the PIN was different, setPin
        	    	// re-encrypts the database with 1234 before storing it.
        	    	Global.preferences.setPin(1234);
        	    	Global.updatePreferences(mContext);
        	    }
        	    return true;
	    	}
        });
        pinPrefCat.addPreference(togglePref);
        
        //Preference - Pin
        final EditTextPreference pinPref = new EditTextPreference(this);
        pinPref.setDialogTitle("Enter Pin");
        pinPref.setKey("pin");
        pinPref.setTitle("Pin Number");
        pinPref.setSummary("Enter a PIN number");
        // Non-persistent, so the preference framework never stores the typed PIN; the change
        // listener alone decides what happens to it.
        pinPref.setPersistent(false);
        pinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String pin = (String) newValue;
			    if (pin.equals("") || pin == null) {
			    	// An empty entry falls back to 1234, which the rest of the screen reads as no
			    	// PIN.
			    	pin = "1234";
			    }
			    //Keep the PIN itself out of the shared preferences file
				SharedPreferences.Editor editor = mPreferences.edit();
		        // Overwrites any "pin" value in "PrefFile" with an empty string, so the PIN is
		        // held only in Global.preferences.
		        editor.putString("pin", "");
		        editor.commit();
		        Preferences prefs = Global.preferences;
		        // Creates the database adapter with this activity's context first; otherwise
		        // setPin would create it with a null context when it re-encrypts.
		        prefs.initDB(mContext);
		        // Digits-only input still overflows long past 19 digits; such a PIN is refused.
		        long newPin;
		        try {
		        	newPin = Long.parseLong(pin);
		        } catch (NumberFormatException e) {
		        	// Returning false rejects the change, so the stored PIN and the database stay
		        	// as they were.
		        	return false;
		        }
		        // Example: the current PIN is 1234 and the user enters 5678; the values differ, so
		        // setPin re-encrypts the database with 5678, and updatePreferences then saves the
		        // object.
		        prefs.setPin(newPin);
                Global.updatePreferences(mContext);
				return true;
			}
        });
        pinPref.setPersistent(false);
        pinPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				EditText editpin = pinPref.getEditText();
				Preferences prefs = Global.preferences;
				// Before the dialog opens, the field is filled with the current PIN, or cleared
				// when the PIN is 1234, so the default is never shown.
				if(prefs.getPin() != 1234){
					editpin.setText("" + prefs.getPin());
				}
				else {
					editpin.setText("");
				}
				
				return true;
			}
		});
        EditText pin = pinPref.getEditText();
        pin.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinPrefCat.addPreference(pinPref);
        
        //Preference Max Pin Attempts
        final EditTextPreference maxPinAttempts = new EditTextPreference(this);
        maxPinAttempts.setDialogTitle("Max PIN Tries");
        maxPinAttempts.setKey("maxPinAttempts");
        maxPinAttempts.setTitle("Max PIN Attempts");
        // The limit is stored in "PrefFile" as an int, and 3 is used when none has been saved yet.
        maxPinAttempts.setSummary(""+mPreferences.getInt("maxPinAttempts", 3));
        maxPinAttempts.setDefaultValue(""+mPreferences.getInt("maxPinAttempts", 3));
        maxPinAttempts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				EditText attempts = maxPinAttempts.getEditText();
				// Refreshes the dialog text from the stored int each time it opens, so it never
				// shows the framework's own string copy.
				attempts.setText(""+mPreferences.getInt("maxPinAttempts", 3));
				
				return true;
			}
		});
        maxPinAttempts.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int i;
				SharedPreferences.Editor editor = mPreferences.edit();
				
				try {
					// Any value that is not a positive int is stored as 3: "5" is stored as 5,
					// while "0", "-2" or a number too large for int all store 3.
					if (newValue.toString()=="" || newValue.toString()=="0"){
						editor.putInt("maxPinAttempts", 3);
					}
					else{
						i = Integer.parseInt(newValue.toString());
						if (i > 0){
							editor.putInt("maxPinAttempts", i);
						}
						else{
							editor.putInt("maxPinAttempts", 3);
						}
					}
				} catch (NumberFormatException e) {
					editor.putInt("maxPinAttempts", 3);
				}
				
		        editor.commit();
		        // The summary is read back after the commit, so it shows the value actually stored
		        // and not the raw text that was typed.
		        maxPinAttempts.setSummary(""+mPreferences.getInt("maxPinAttempts", 3));
				return true;
			}
		});
        maxPinAttempts.setPersistent(true);
        EditText attempts = maxPinAttempts.getEditText();
        attempts.setInputType(InputType.TYPE_CLASS_NUMBER);
        attempts.setText(""+mPreferences.getInt("maxPinAttempts", 3));
        pinPrefCat.addPreference(maxPinAttempts);
        
        //Tab Pref Cat
        PreferenceCategory tabCat = new PreferenceCategory(this);
        tabCat.setTitle("Tab Preferences");
        root.addPreference(tabCat);
        
        //Preference - Default Tab
        String[] tabs = new String[2];
        tabs[0] = "Categories";
        tabs[1] = "Accounts";
        
        final ListPreference listPref = new ListPreference(this);
        listPref.setEntries(tabs);
        listPref.setEntryValues(tabs);
        listPref.setDialogTitle("Select Default Tab");
        listPref.setKey("defaultTab");
        listPref.setTitle("Default Tab");
        listPref.setSummary("Select the default tab for the app");
        // An empty string read from the store means nothing has been chosen yet, and the generic
        // prompt stays as the summary.
        String defaultTab = mPreferences.getString("defaultTab", "");
        if (defaultTab == "") {
        	listPref.setSummary("Select the default tab for the app");
        } else {
        	listPref.setSummary(defaultTab);
        }
        // Preselects the stored tab, or "Categories" when none has been saved.
        listPref.setDefaultValue(mPreferences.getString("defaultTab", "Categories"));
        // The framework does not persist this list; its listener is the only thing that writes
        // "defaultTab" to "PrefFile".
        listPref.setPersistent(false);
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	SharedPreferences.Editor editor = mPreferences.edit();
		        editor.putString("defaultTab", (String)newValue);
		        editor.commit();
		        listPref.setSummary((String)newValue);
				return true;
			}
        });
        tabCat.addPreference(listPref);
        
        //Expense Sorting Preferences
        PreferenceCategory sortCat = new PreferenceCategory(this);
        sortCat.setTitle("Expense Sort Type");
        root.addPreference(sortCat);

        String[] orders = new String[3];
        orders[0] = "By Name";
        orders[1] = "By Date Descending";
        orders[2] = "By Date Ascending";
        
        final ListPreference listSortPref = new ListPreference(this);
        listSortPref.setEntries(orders);
        // As with the tabs, the stored "expenseSort" value is one of the three display strings,
        // such as "By Date Descending".
        listSortPref.setEntryValues(orders);
        listSortPref.setDialogTitle("Select Expense Sort Type");
        listSortPref.setKey("expenseSort");
        listSortPref.setTitle("Sort Type");
        String expenseSort = mPreferences.getString("expenseSort", "");
        if (expenseSort == "") {
        	listSortPref.setSummary("Select the way you want expenses sorted");
        } else {
        	listSortPref.setSummary(expenseSort);
        }
        // When nothing has been saved, "By Name" is the preselected order.
        listSortPref.setDefaultValue(mPreferences.getString("expenseSort", "By Name"));
        listSortPref.setPersistent(false);
        listSortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	SharedPreferences.Editor editor = mPreferences.edit();
		        editor.putString("expenseSort", (String)newValue);
		        editor.commit();
		        listSortPref.setSummary((String)newValue);
				return true;
			}
        });
        sortCat.addPreference(listSortPref);
                        
        //Totals Row Preferences
        PreferenceCategory totalsCat = new PreferenceCategory(this);
        totalsCat.setTitle("Include a Totals Row");
        root.addPreference(totalsCat);
        
        String[] totals = new String[2];
        totals[0] = "Yes";
        totals[1] = "No";
        
        final ListPreference listTotalsPref = new ListPreference(this);
        listTotalsPref.setEntries(totals);
        listTotalsPref.setEntryValues(totals);
        listTotalsPref.setDialogTitle("Do you want to include a totals row?");
        listTotalsPref.setKey("totalsRow");
        listTotalsPref.setTitle("Include Totals");
        // When unset, both the summary and the preselected value are "No".
        listTotalsPref.setSummary(mPreferences.getString("totalsRow", "No"));
        listTotalsPref.setDefaultValue(mPreferences.getString("totalsRow", "No"));
        listTotalsPref.setPersistent(false);
        listTotalsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	SharedPreferences.Editor editor = mPreferences.edit();
		        editor.putString("totalsRow", (String)newValue);
		        editor.commit();
		        // Read back right after the commit, so the summary shows the value just chosen;
		        // the "Yes" fallback is used only if the key is missing.
		        listTotalsPref.setSummary(mPreferences.getString("totalsRow", "Yes"));
				return true;
			}
        });
        totalsCat.addPreference(listTotalsPref);

        return root;
	}
}
