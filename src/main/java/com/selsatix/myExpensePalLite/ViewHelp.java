/*
 * Shows the help layout for the screen that opened it, chosen by the "Module" integer extra, which
 * uses the same 100 to 106 codes as the callers' MODULE_ constants. The "isLite" extra only
 * matters for the about page, where it picks help_about_lite over help_about.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.os.Bundle;

public class ViewHelp extends Activity {
	private static final int MODULE_CATEGORIES = 100;
    private static final int MODULE_ACCOUNTS = 101;
    private static final int MODULE_EXPENSES = 102;
    private static final int MODULE_ADD_CATEGORY = 103;
    private static final int MODULE_ADD_ACCOUNT = 104;
    private static final int MODULE_ADD_EXPENSE = 105;
    private static final int MODULE_ABOUT = 106;
    
    private int mModule = -1;  
    private boolean isLite = false;
    
    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setTheme(R.style.CarbonGrayTheme);

    	Bundle extras = getIntent().getExtras();
    	isLite = extras != null ? extras.getBoolean("isLite") : false;
    	// With no extras the module is -1, which reaches the default case.
    	mModule = extras != null ? extras.getInt("Module") : -1;
    	
    	switch(mModule)
    	{
    		case MODULE_CATEGORIES:
    		{
		        setContentView(R.layout.help_categories);
		        break;
    		}
    		case MODULE_ACCOUNTS:
    		{
		        setContentView(R.layout.help_accounts);
		        break;
    		}
    		case MODULE_EXPENSES:
    		{
    			setContentView(R.layout.help_expenses);
    			break;
    		}
    		case MODULE_ADD_CATEGORY:
    		{
    			setContentView(R.layout.help_add_category);
    			break;
    		}
    		case MODULE_ADD_ACCOUNT:
    		{
    			setContentView(R.layout.help_add_account);
    			break;
    		}
    		case MODULE_ADD_EXPENSE:
    		{
    			setContentView(R.layout.help_add_expense);
    			break;
    		}
    		case MODULE_ABOUT:
    		{
    			// Lite builds get their own about layout; every other module uses a single layout.
    			if(!isLite)
    			{
    				setContentView(R.layout.help_about);
    			}
    			else
    			{
    				setContentView(R.layout.help_about_lite);
    			}
    			break;
    		}
    		// Any unknown or missing module shows the about page, exactly as MODULE_ABOUT does.
    		default:
    		{
    			if(!isLite)
    			{
    				setContentView(R.layout.help_about);
    			}
    			else
    			{
    				setContentView(R.layout.help_about_lite);
    			}
    			break;
    		}
    	}
    }
}
