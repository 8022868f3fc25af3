/*
 * Main tabbed screen of the expense app, which loads the stored preferences and decides whether
 * the app runs as registered or unregistered before building its tabs. onCreate loads preferences
 * through Global with the default password. If that load fails while a preferences file exists, it
 * hides the tabs and asks for a PIN. Otherwise it makes sure a serial exists, checks the stored
 * key against it and then calls secondaryLoad. secondaryLoad builds the tabs and their child
 * intents, and setupTabs wires a radio-group header to switch between the first two tabs.
 * Global.preferences is shared with other screens and is reread on each resume to refresh the
 * title.
 */
package com.selsatix.myExpensePalLite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class myExpensePalLite extends TabActivity {

    /**
     * Dialog ids and menu ids live in separate Android id spaces, so ABOUT_NAG and VIEW_ABOUT can
     * share -1, and PIN_DIALOG and VIEW_EXPENSES can share -2.
     */
    private static final int ABOUT_NAG = -1;
    private static final int VIEW_ABOUT = -1;
    private static final int VIEW_EXPENSES = -2;
    private static final int ENABLE_REPORTS = 0;
    private static final int PIN_DIALOG = -2;

    Intent iExpenses;
    Intent iRegistration;
    Intent iCategories;
    Intent iExpandingCategories;
    Intent iExpandingAccounts;
    
	public static final String PREF_FILE_NAME = "PrefFile";

	/**
	 * Counts how often the PIN dialog has been shown; onPrepareDialog increments it and ends the
	 * activity once it reaches mMaxAttempts.
	 */
	private int mPinAttempts = 0;
	/**
	 * Defaults to 3 and is replaced in onCreate by the "maxPinAttempts" shared preference.
	 */
	private int mMaxAttempts = 3;
    private Context mContext = null;
	/**
	 * Default password, used to build the ciphers and to load preferences before any PIN is
	 * entered; a PIN typed by the user is passed straight to loadPreferences instead.
	 */
	private String password = "1234";
	private Preferences preferences = null;
	SharedPreferences mPreferences = null;
	/**
	 * Derived from the stored key: true when the key is 0 or -1, or when GeneralFunctions.checkKey
	 * does not return 1. It is passed as an extra to each child screen.
	 */
	private boolean isLite = false;
	Intent iOptions = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// The theme is set before any view is inflated, so every layout built later uses it.
		mContext.setTheme(R.style.CarbonGrayTheme);
		
		// The database is set up first because the tab activities started from secondaryLoad
		// depend on Global.
		Global.setDb(mContext);
		
		mPreferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		// Read before the PIN dialog can be shown, so onPrepareDialog compares against the user's
		// setting.
		mMaxAttempts = mPreferences.getInt("maxPinAttempts", 3);

		if (FileUtils.preferencesExist(mContext)) {
			SecurityUtils.createCiphers(password);
			preferences = Global.loadPreferences(mContext, password);

			// A null result with an existing file means the default password could not open it.
			if (preferences == null) {
				// Stored preferences are protected by a PIN: hide the tabs until it is entered
				secondaryLoad();
				getTabHost().setVisibility(View.GONE);
				showDialog(PIN_DIALOG);
			}
			
			else {
				Global.preferences = preferences;
				
				long serial = preferences.getSerial();
				// A serial of 0 means none was stored. The current time in milliseconds becomes
				// the serial and is saved at once, so later key checks use the same value.
				if (serial == 0) {
		    		Calendar calendar = GregorianCalendar.getInstance();
		    		serial = calendar.getTimeInMillis();
					preferences.setSerial(serial);
					Global.updatePreferences(mContext);
				}
				
				long key = preferences.getKey();
				// A key of 0 or -1 means no key was entered, so the app runs as unregistered
				// without calling checkKey.
				if ((key == 0L) || (key == -1L)) {
					isLite = true;
					preferences.setIsLite(isLite);
					Global.updatePreferences(mContext);
				} else {
					// Only a result of exactly 1 counts as a valid key; any other value falls back
					// to unregistered.
					int check_result = GeneralFunctions.checkKey(serial, key);
					if (check_result != 1) {
						isLite = true;
					}
					else {
						isLite = false;
					}
					
					preferences.setIsLite(isLite);
					Global.updatePreferences(mContext);
				}
				
		    	secondaryLoad();
			}

		} else {

			// No preferences file exists yet, so a fresh Preferences object is created when
			// loading fails and is saved straight away. This means the next launch takes the first
			// branch.
			preferences = Global.loadPreferences(mContext, password);
			if (preferences == null) {
				preferences = new Preferences(); // If no state saved or error
			}

			FileUtils.savePreferences(mContext, preferences);
			Global.preferences = preferences;

			long serial = preferences.getSerial();
			if (serial == 0) {
	    		Calendar calendar = GregorianCalendar.getInstance();
	    		serial = calendar.getTimeInMillis();
				preferences.setSerial(serial);
				Global.updatePreferences(mContext);
			}
			
			long key = preferences.getKey();
			if ((key == 0L) || (key == -1L)) {
				isLite = true;
				preferences.setIsLite(isLite);
				Global.updatePreferences(mContext);
			} else {
				int check_result = GeneralFunctions.checkKey(serial, key);
				if (check_result != 1) {
					isLite = true;
				}
				else {
					isLite = false;
				}
				
				preferences.setIsLite(isLite);
				Global.updatePreferences(mContext);
			}

	    	secondaryLoad();
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		preferences = Global.preferences;
		if (preferences == null) {
			isLite = true;
		}
		else {
			isLite = preferences.getIsLite();
		}

		if (isLite) {
			setTitle("myExpensePal Unregistered");
		}
		else {
			setTitle("myExpensePal");
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Builds the child intents, inflates the bottomtabs layout and adds the tabs. It must run
	 * before setupTabs, which looks up views in that layout. Unregistered users first get the nag
	 * dialog, whose buttons use iRegistration and iOptions created just below.
	 */
	public void secondaryLoad() {

		if (isLite) {
			setTitle("myExpensePal Unregistered");
			
			showDialog(ABOUT_NAG);
		}
		
		iExpandingCategories = new Intent(this, ExpandableCategories.class);
		iExpandingCategories.putExtra("isLite", isLite);
		iExpandingAccounts = new Intent(this, ExpandableAccounts.class);
	    iExpenses = new Intent(this, ViewExpenses.class);
	    iExpenses.putExtra("isLite", isLite);
	    iRegistration = new Intent(this, Registration.class);
		iOptions = new Intent(this, Options.class);
	    
		setContentView(R.layout.bottomtabs);
		TabHost tabHost = getTabHost();
		
		Intent iGraphs = new Intent(this, Graphs.class);
		iGraphs.putExtra("isLite", isLite);
		// The reports tab is built here but only added when "defaultTab" is "Categories".
		TabHost.TabSpec graphs = tabHost.newTabSpec("graphs").setIndicator(getString(R.string.Reports), getResources().getDrawable(R.drawable.reports)).setContent(iGraphs);
		
		// The "defaultTab" shared preference sets the tab order. "Categories" gives Categories,
		// Accounts, Reports. "Accounts" gives Accounts, Categories. Any other value, or none,
		// gives Categories, Accounts. Tab indexes 0 and 1 are what the radio header in setupTabs
		// switches between.
		String defaultTab = mPreferences.getString("defaultTab", "");
		if (defaultTab != "") {
			
			if ("Categories".equals(defaultTab)) {
				
				TabHost.TabSpec expandCat = tabHost.newTabSpec("expandcategories").setIndicator(getString(R.string.Categories), getResources().getDrawable(R.drawable.categories)).setContent(iExpandingCategories);
			    tabHost.addTab(expandCat);
				TabHost.TabSpec expandAcct = tabHost.newTabSpec("expandaccounts").setIndicator(getString(R.string.Accounts), getResources().getDrawable(R.drawable.accounts)).setContent(iExpandingAccounts);
				tabHost.addTab(expandAcct);
				tabHost.addTab(graphs);
			}
			else if ("Accounts".equals(defaultTab)) {
				TabHost.TabSpec expandAcct = tabHost.newTabSpec("expandaccounts").setIndicator(getString(R.string.Accounts), getResources().getDrawable(R.drawable.accounts)).setContent(iExpandingAccounts);
				tabHost.addTab(expandAcct);
				TabHost.TabSpec expandCat = tabHost.newTabSpec("expandcategories").setIndicator(getString(R.string.Categories), getResources().getDrawable(R.drawable.categories)).setContent(iExpandingCategories);
				tabHost.addTab(expandCat);
			}
			else {
				TabHost.TabSpec expandCat = tabHost.newTabSpec("expandcategories").setIndicator(getString(R.string.Categories), getResources().getDrawable(R.drawable.categories)).setContent(iExpandingCategories);
			    tabHost.addTab(expandCat);
				TabHost.TabSpec expandAcct = tabHost.newTabSpec("expandaccounts").setIndicator(getString(R.string.Accounts), getResources().getDrawable(R.drawable.accounts)).setContent(iExpandingAccounts);
				tabHost.addTab(expandAcct);
			}
		    
		}
		else {
			TabHost.TabSpec expandCat = tabHost.newTabSpec("expandcategories").setIndicator(getString(R.string.Categories), getResources().getDrawable(R.drawable.categories)).setContent(iExpandingCategories);
		    tabHost.addTab(expandCat);
			TabHost.TabSpec expandAcct = tabHost.newTabSpec("expandaccounts").setIndicator(getString(R.string.Accounts), getResources().getDrawable(R.drawable.accounts)).setContent(iExpandingAccounts);
			tabHost.addTab(expandAcct);
		}
		
		 setupTabs();
	}

	private void setupTabs() {
		
		// Delegates with isBottom set to false.
		setupTabs(false);
	}
	
	private void setupTabs(boolean isBottom) {

		RadioButton rbTopFirst = (RadioButton)findViewById(R.id.topFirst);
		RadioButton rbTopSecond = (RadioButton)findViewById(R.id.topSecond);
		// Transparent button drawables hide the radio circles, so the buttons act as plain tab
		// headers.
		rbTopFirst.setButtonDrawable(R.drawable.transparent);
		rbTopSecond.setButtonDrawable(R.drawable.transparent);

		RadioButton rbTopBFirst = (RadioButton)findViewById(R.id.topBFirst);
		RadioButton rbTopBSecond = (RadioButton)findViewById(R.id.topBSecond);
		rbTopBFirst.setButtonDrawable(R.drawable.transparent);
		rbTopBSecond.setButtonDrawable(R.drawable.transparent);

		RadioGroup rgTop = (RadioGroup)findViewById(R.id.topStates);
		
	    String defaultTab = mPreferences.getString("defaultTab", "");

	    TextView tvTabOneActive = (TextView)findViewById(R.id.tvTabOneActive);
		TextView tvTabOneInactive = (TextView)findViewById(R.id.tvTabOneInactive);
		
		TextView tvTabTwoActive = (TextView)findViewById(R.id.tvTabTwoActive);
		TextView tvTabTwoInactive = (TextView)findViewById(R.id.tvTabTwoInactive);
		
		ImageView ivTabOne = (ImageView)findViewById(R.id.ivTabOne);
		ImageView ivTabTwo = (ImageView)findViewById(R.id.ivTabTwo);
		    
		// The header labels and icons follow the same order as the tabs added in secondaryLoad. An
		// empty or "Categories" setting puts Categories first; anything else puts Accounts first.
		if ("".equals(defaultTab) || ("Categories".equals(defaultTab))) {
	    	
			tvTabOneActive.setText(R.string.Categories);
			tvTabOneInactive.setText(R.string.Categories);
			tvTabTwoActive.setText(R.string.Accounts);
			tvTabTwoInactive.setText(R.string.Accounts);
		    ivTabOne.setImageResource(R.drawable.categories);
		    ivTabTwo.setImageResource(R.drawable.accounts);
	    }
	    else {
			tvTabOneActive.setText(R.string.Accounts);
			tvTabOneInactive.setText(R.string.Accounts);
			tvTabTwoActive.setText(R.string.Categories);
			tvTabTwoInactive.setText(R.string.Categories);
			ivTabOne.setImageResource(R.drawable.accounts);
			ivTabTwo.setImageResource(R.drawable.categories);
	    }
	    
		rgTop.setOnCheckedChangeListener(
	            new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup rgTop, int checkedId) {
		                RadioGroup rgTopHidden = (RadioGroup)findViewById(R.id.hiddenStates);
		                
		                TextView tvTabOneActive = (TextView)findViewById(R.id.tvTabOneActive);
						TextView tvTabOneInactive = (TextView)findViewById(R.id.tvTabOneInactive);
						
						TextView tvTabTwoActive = (TextView)findViewById(R.id.tvTabTwoActive);
						TextView tvTabTwoInactive = (TextView)findViewById(R.id.tvTabTwoInactive);
		                
		            	// Each choice checks the matching button in the hidden group, switches to
		            	// tab 0 or 1, and swaps which of the active and inactive labels is visible
		            	// for both tabs.
		            	switch (checkedId) {
		            	case R.id.topFirst:
		            		rgTopHidden.check(R.id.topBFirst);
			                getTabHost().setCurrentTab(0);
			                tvTabOneActive.setVisibility(View.VISIBLE);
		    				tvTabOneInactive.setVisibility(View.GONE);
		    				tvTabTwoActive.setVisibility(View.GONE);
		    				tvTabTwoInactive.setVisibility(View.VISIBLE);
		                    break;
		                case R.id.topSecond:
		                	rgTopHidden.check(R.id.topBSecond);
		                	getTabHost().setCurrentTab(1);
			                tvTabOneActive.setVisibility(View.GONE);
		    				tvTabOneInactive.setVisibility(View.VISIBLE);
		    				tvTabTwoActive.setVisibility(View.VISIBLE);
		    				tvTabTwoInactive.setVisibility(View.GONE);		    				
		                    break;
		                }
	            }
	        });
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case PIN_DIALOG:
            if (mPinAttempts >= mMaxAttempts) {
            	finish();
            }
        	mPinAttempts++;        	
            break;
        }        
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDialog = null;
		
		LayoutInflater factory = LayoutInflater.from(this);
		
		switch(id) {
		case PIN_DIALOG:
		    final View textEntryView = LayoutInflater.from(this).inflate(R.layout.pinentry, null);
		    alertDialog = new AlertDialog.Builder(myExpensePalLite.this)
        	.setIcon(R.drawable.alert_dialog_icon)
        	.setTitle(R.string.EnterPIN)
        	.setView(textEntryView)
        	.setPositiveButton(R.string.Ok, 
    			new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText matchpin = ((EditText) textEntryView.findViewById(R.id.txtPIN));
						if (matchpin == null) {
							ShowPINEntry();
						}
						String strPin = matchpin.getText().toString();
						// The typed PIN is used as the password. A null result means the PIN did
						// not open the preferences, and the dialog is posted again, which counts
						// as another attempt.
						Preferences preferences = Global.loadPreferences(mContext, strPin);
						if (preferences == null) {
							ShowPINEntry();
						}
						else {
							// The title first reflects the flag stored in the loaded preferences.
							// The serial and key checks below then recompute isLite with the same
							// rules as onCreate.
							isLite = preferences.getIsLite();
							if (isLite) {
								setTitle("myExpensePal Unregistered");
							}
							else {
								setTitle("myExpensePal");
							}
							
							long serial = preferences.getSerial();
							if (serial == 0) {
					    		Calendar calendar = GregorianCalendar.getInstance();
					    		serial = calendar.getTimeInMillis();
								preferences.setSerial(serial);
								Global.updatePreferences(mContext);
							}
							
							long key = preferences.getKey();
							if ((key == 0L) || (key == -1L)) {
								isLite = true;
								preferences.setIsLite(isLite);
								Global.updatePreferences(mContext);
							} else {
								int check_result = GeneralFunctions.checkKey(serial, key);
								if (check_result != 1) {
									isLite = true;
								}
								else {
									isLite = false;
								}
								preferences.setIsLite(isLite);
								Global.updatePreferences(mContext);
							}					
							
					    	// The tabs built earlier by secondaryLoad are revealed only after a
					    	// PIN succeeds.
					    	TabHost tabHost = getTabHost();
							 tabHost.setVisibility(View.VISIBLE);
							 
							 // Switch tabs back and forth so the first tab is redrawn
							 tabHost.setCurrentTab(1);
							 tabHost.setCurrentTab(0);
						}
					}
			})
        	// Back on the PIN dialog leaves the app, as running out of attempts does.
        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
			}).create();
		        break;
		case ABOUT_NAG:
			
		    // A custom title view is inflated so its text can be styled with the dialog's own
		    // theme below.
		    View titleView = factory.inflate(R.layout.dialogtitle, null);
		    
		    TextView tvTitle = (TextView)titleView.findViewById(R.id.alertTitle);
		    tvTitle.setText(R.string.myExpensePalLite);
		    
			View introView = factory.inflate(R.layout.intronag, null);
			TextView tv = (TextView)introView.findViewById(R.id.message);
			// Preferences that hold an email address count as registered, and missing preferences
			// count as unregistered. This choice selects between the Register button, which opens
			// Registration, and the Activate button, which opens Options.
			boolean isRegistered = false;
			if (this.preferences != null) {
				if ("".equals(preferences.getEmail())) {
					isRegistered = false;
				}
				else {
					isRegistered = true;
				}
			}
			
			if (!isRegistered) {
				alertDialog = new AlertDialog.Builder(this)
	        			.setIcon(R.drawable.alert_dialog_icon)
	        			.setCustomTitle(titleView)
	        			.setView(introView)
	        			.setPositiveButton(R.string.Register, 
	        				new DialogInterface.OnClickListener() {
	        					@Override
	        					public void onClick(DialogInterface dialog, int whichButton) {
	        						startActivity(iRegistration);
	        					}
	        			})
						.setNegativeButton(R.string.Free,
		   	 		 			new DialogInterface.OnClickListener() {
			   	 					@Override
			   	 					public void onClick(DialogInterface dialog, int whichButton) {
			   	 					}
		        		})
						.create();
				// The dialog's context is themed after create, and both text views are styled from
				// that context so they match the dialog theme.
				alertDialog.getContext().setTheme(R.style.CarbonGrayTheme_Dialog_Alert);
				tv.setTextAppearance(alertDialog.getContext(), R.style.TextAppearance_DialogTextAppearance);
				tvTitle.setTextAppearance(alertDialog.getContext(), R.style.TextAppearance_DialogTitleTextAppearance);
			}
			else {
				alertDialog = new AlertDialog.Builder(this)
	        			.setIcon(R.drawable.alert_dialog_icon)
	        			.setCustomTitle(titleView)
	        			.setView(introView)
	        			.setPositiveButton(R.string.Activate, 
	        				new DialogInterface.OnClickListener() {
	        					@Override
	        					public void onClick(DialogInterface dialog, int whichButton) {
	        						startActivity(iOptions);
	        					}
	        			})
						.setNegativeButton(R.string.Free,
		   	 		 			new DialogInterface.OnClickListener() {
			   	 					@Override
			   	 					public void onClick(DialogInterface dialog, int whichButton) {
		        					}
		        		})
						.create();
				alertDialog.getContext().setTheme(R.style.CarbonGrayTheme_Dialog_Alert);
				tv.setTextAppearance(alertDialog.getContext(), R.style.TextAppearance_DialogTextAppearance);
				tvTitle.setTextAppearance(alertDialog.getContext(), R.style.TextAppearance_DialogTitleTextAppearance);
			}
		    break;
		}

        return alertDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The third argument is the display order, so View Expenses is listed before About.
        menu.add(0, VIEW_EXPENSES, 2, R.string.ViewExpenses).setIcon(android.R.drawable.ic_menu_view);
        menu.add(0, VIEW_ABOUT, 3, R.string.About).setIcon(android.R.drawable.ic_menu_info_details);
        
        return true;
    }
	
	public void ShowPINEntry()
	{
		// The Handler posts to the thread that calls this, which is the UI thread from the dialog
		// click. The 10 ms delay lets the button click finish dismissing the current dialog before
		// showDialog opens it again and onPrepareDialog counts the attempt.
		Handler handler = new Handler();
		handler.postDelayed(
		    new Runnable() {
		        @Override
		        public void run() {		        		
		        	showDialog(PIN_DIALOG);
		          }
		        }
		    , 10  
		    );
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
	        // About and View Expenses are handled here; other ids fall through to the default handling.
	        case VIEW_EXPENSES:
	        	startActivity(iExpenses);
	            return true;
	        case VIEW_ABOUT:
	        	// isLite is passed so the About screen can show the current registration state.
	        	Intent iAbout = new Intent(this, ViewAbout.class);
	        	iAbout.putExtra("isLite", isLite);
	        	startActivity(iAbout);
	            return true;
	    }

	    return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Changes only the stored field; onCreate has already used the previous value to build the
	 * ciphers and load preferences.
	 */
	public void setPassword(String pwd) {
		this.password = pwd;
	}
	public String getPassword() {
		return this.password;
	}
	
	public Preferences getPreferences() {
		return preferences;
	}
	
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}
}
