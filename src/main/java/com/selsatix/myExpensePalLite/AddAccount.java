/*
 * Lets the user add, edit or view one account, and onCreate picks one of three layouts from the
 * "Mode" extra. Add and edit both end in UpdateAccount, which copies the form into the shared
 * mAccount and saves it through the database adapter. Adding first inserts a blank row and reads
 * it back, so that path has an account to fill. View mode only reads the account and formats its
 * figures, hiding the credit-only rows for bank accounts. The adapter is opened in onCreate and
 * closed in onDestroy, and a lite user is stopped from adding once three accounts exist.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class AddAccount extends Activity {
	
	private static final int MODE_ADD = 1;
	private static final int MODE_EDIT = 2;
	private static final int MODE_VIEW = 3;
	
	/**
	 * Menu item ids, added in onCreateOptionsMenu and matched in onMenuItemSelected.
	 */
	private static final int VIEW_ABOUT = -2;
	private static final int VIEW_HELP = -3;
	
	/**
	 * Module codes are passed to ViewHelp as the "Module" extra; this screen only ever sends
	 * MODULE_ADD_ACCOUNT.
	 */
	private static final int MODULE_CATEGORIES = 100;
	private static final int MODULE_ACCOUNTS = 101;
	private static final int MODULE_EXPENSES = 102;
	private static final int MODULE_ADD_CATEGORY = 103;
	private static final int MODULE_ADD_ACCOUNT = 104;
	private static final int MODULE_ADD_EXPENSE = 105;
	
	/**
	 * Dialog id given to showDialog when a lite user already has three or more accounts.
	 */
	private static final int LITE_ACCOUNT_NAG = -5;
	
	private int mMode = -1;
	private int mAccountId = -1;
	private int mTypeId = -1;
	private Preferences preferences = null;
	private Context mContext = null;
	private DBAdapter mDBAdapter = null;
	
	/**
	 * The account being edited or filled, shared by LoadAccount, SaveNewAccount and UpdateAccount;
	 * UpdateAccount does nothing while it is null.
	 */
	private Account mAccount = null;
	
	private EditText mName = null;
	private EditText mBalance = null;
	private EditText mLimit = null;
	
	private TextView mNameView = null;
	private TextView mBalanceView = null;
	private TextView mLimitView = null;
	private TextView mAccountTypeView = null;
	private TextView mAmountSpent = null;
	private TextView mNumTransactions = null;
	private TextView mAvailableCredit = null;
	
	private Spinner mType = null;
	
	private Button mAdd = null;
	private Button mEdit = null;
	
	/**
	 * Read from the preferences in onCreate and forwarded to the About and Help screens.
	 */
	private boolean isLite = false;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mContext.setTheme(R.style.CarbonGrayTheme);
        mDBAdapter = new DBAdapter(mContext);
        // The adapter stays open for the activity's whole life and is closed in onDestroy.
        mDBAdapter.open();
        // Global.preferences must already be set before this screen starts, because getIsLite is
        // called on it directly.
        preferences = Global.preferences;
        
        Bundle extras = getIntent().getExtras();
        mMode = (extras != null) ? extras.getInt("Mode") : -1;
        isLite = preferences.getIsLite();
        
        // Only edit and view are matched; any other mode, including MODE_ADD or the -1 given when
        // there are no extras, opens the add layout.
        switch(mMode)
        {
        	case(MODE_EDIT):
        		setContentView(R.layout.editaccount);
            	// The spinner needs its adapter before LoadAccount calls setSelection on it, so it
            	// is populated first.
            	PopulateSpinner();
            	mAccountId = (extras != null) ? extras.getInt("AccountId") : -1;
            	LoadAccount(mAccountId);
            	break;
        	case(MODE_VIEW):
        		setContentView(R.layout.viewaccount);
        		mAccountId = (extras != null) ? extras.getInt("AccountId") : -1;
        		LoadViewAccount(mAccountId);
        		break;
        	default:
        		setContentView(R.layout.addaccount);
            	PopulateSpinner();
            	PrepareAddAccount();
        		break;
        }        
    }
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items with a lower order value are listed first
		menu.add(0, VIEW_ABOUT, 3, R.string.About).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, VIEW_HELP, 1, R.string.Help).setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		Intent i = null;
		switch(item.getItemId())
		{
			case(VIEW_ABOUT):
				// Launch the About screen
				i = new Intent(this, ViewAbout.class);
				i.putExtra("isLite", isLite);
				startActivity(i);
				break;
			case(VIEW_HELP):
				// Launch the Help screen
				i = new Intent(this, ViewHelp.class);
				i.putExtra("isLite", isLite);
				i.putExtra("Module", MODULE_ADD_ACCOUNT);
				startActivity(i);
				break;
			default: 
				// Items this screen does not own go to the base class, and its result is returned.
				handled = super.onMenuItemSelected(featureId, item);
		}
		return handled;
	}
	
	public void PopulateSpinner()
	{
		mType = (Spinner)findViewById(R.id.spnAccountType);
		mType.setPrompt(mContext.getString(R.string.SelectAccountType));
		// A spinner position maps to a stored type code by adding one: position 0 "Bank/Cash" is
		// type 1 and position 1 "Credit" is type 2.
		String[] types = {"Bank/Cash", "Credit"};
		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		for(int iCount = 0, length = types.length; iCount < length; iCount++)
			adapter.add(types[iCount]);
		
		mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				TableRow tr = (TableRow)findViewById(R.id.LimitRow);
				// Position 1 (Credit) stores 1 and shows the limit row, while position 0 resets
				// mTypeId to -1 and hides it. A limit can therefore only be entered for credit; tr
				// is null-checked because findViewById returns null when the current layout has no
				// LimitRow.
				if(position > 0)
				{
					mTypeId = position;
					if(mTypeId == 1)
					{
						// show the limit row
						if(tr != null)
							tr.setVisibility(View.VISIBLE);
					}
					else
					{
						if(tr != null)
							tr.setVisibility(View.GONE);
					}
				}
				else
				{
					mTypeId = -1;
					if(tr != null)
						tr.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		mType.setAdapter(adapter);
	}
	
	private void PrepareAddAccount()
	{
		mName = (EditText)findViewById(R.id.txtAccountName);
		mBalance = (EditText)findViewById(R.id.txtBalance);
		mType = (Spinner)findViewById(R.id.spnAccountType);
		mLimit = (EditText)findViewById(R.id.txtLimit);
		mAdd = (Button)findViewById(R.id.btnAddAccount);
		
		mAdd.setOnClickListener(new View.OnClickListener () {

			public void onClick(View arg0) {
				// Save a new account
				SaveNewAccount();
			}
			
		});
	}
	
	private void SaveNewAccount() {
		Toast toast;
		// A lite user with three or more stored accounts sees the limit dialog instead, so no
		// account is created.
		if(isLite && mDBAdapter.getNumAccounts() >= 3)
		{
			showDialog(LITE_ACCOUNT_NAG);
		}
		else
		{
			// The name is checked before addAccount so that an empty name never leaves a blank row
			// in the database.
			if(mName.getText().toString().equals(""))
			{
				// account name should never be empty
				toast = Toast.makeText(this, R.string.AccountNameWarning, Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				// addAccount inserts a blank row and returns its id. The row is read back so
				// UpdateAccount can fill it from the form and save it, and the screen closes even
				// if the read returns null.
				int accountid = mDBAdapter.addAccount();
				mAccount = mDBAdapter.getAccount(accountid);
				if(mAccount != null)
				{
					UpdateAccount();
				}
				// Finished, close the activity
				finish();
			}
		}
	}
	
	private void LoadAccount(int accountid)
	{
		mAccount = mDBAdapter.getAccount(accountid);
		if(mAccount != null)
		{
			mName = (EditText)findViewById(R.id.txtAccountName);
			mBalance = (EditText)findViewById(R.id.txtBalance);
			mLimit = (EditText)findViewById(R.id.txtLimit);
			mName.setText(mAccount.getAccountName());
			// The edit form shows the starting balance, not the current balance.
			mBalance.setText(GeneralFunctions.toFixedCurrency(mAccount.getStartingBalance()));
			mLimit.setText(GeneralFunctions.toFixedCurrency(mAccount.getLimit()));
			mType = (Spinner)findViewById(R.id.spnAccountType);
			// A stored type of 1 or 2 becomes spinner position 0 or 1; for example, a credit
			// account (2) selects position 1.
			int accounttype = mAccount.getAccountType() - 1;
			mType.setSelection(accounttype);
			// Now hook up the button
			mEdit = (Button)findViewById(R.id.btnUpdateAccount);
			mEdit.setOnClickListener(new View.OnClickListener () {

				public void onClick(View arg0) {
					// Update an existing account
					UpdateAccount();
				}
				
			});
		}
	}
	
	private void LoadViewAccount(int accountid)
	{
		mAccount = mDBAdapter.getAccount(accountid);
		if(mAccount != null)
		{
			mNameView = (TextView)findViewById(R.id.txtAccountName);
			mBalanceView = (TextView)findViewById(R.id.txtBalance);
			mLimitView = (TextView)findViewById(R.id.txtLimit);
			mAccountTypeView = (TextView)findViewById(R.id.txtAccountType);
			mAmountSpent = (TextView)findViewById(R.id.txtAmountSpent);
			mNumTransactions = (TextView)findViewById(R.id.txtNumTransactions);
			mAvailableCredit = (TextView)findViewById(R.id.txtAvailableCredit);
			mNameView.setText(mAccount.getAccountName());
			mBalanceView.setText(GeneralFunctions.formatCurrency(mAccount.getBalance()));
			mLimitView.setText(GeneralFunctions.formatCurrency(mAccount.getLimit()));
			mAccountTypeView.setText(mAccount.getAccountTypeName());
			mAmountSpent.setText(GeneralFunctions.formatCurrency(mAccount.getAmountSpent()));
			mNumTransactions.setText(mAccount.getNumTransactions() + "");
			// Available credit is the limit plus the balance, so a limit of 500 with a balance of
			// -120 shows 380.
			mAvailableCredit.setText(GeneralFunctions.formatCurrency(mAccount.getLimit() + mAccount.getBalance()));
			
			TableRow trAvailableCredit = (TableRow)findViewById(R.id.trCreditRow);
			TableRow trLimit = (TableRow)findViewById(R.id.trLimitRow);
			
			TextView lblAmountSpent = (TextView)findViewById(R.id.lblAmountSpent);
			
			// Credit accounts (2) show the limit and available-credit rows and bank accounts (1)
			// hide them; any other code leaves the layout's defaults.
			switch(mAccount.getAccountType())
			{
				case(2):
					trAvailableCredit.setVisibility(View.VISIBLE);
					trLimit.setVisibility(View.VISIBLE);
					lblAmountSpent.setText(getResources().getText(R.string.AmountSpent));
					break;
				case(1):
					trAvailableCredit.setVisibility(View.GONE);
					trLimit.setVisibility(View.GONE);

					// For a bank account, an amount spent of zero or less is shown negated and
					// labelled as saved; for example, -50 shows as 50 saved.
					if(mAccount.getAmountSpent() <= 0)
					{
						mAmountSpent.setText(GeneralFunctions.formatCurrency(mAccount.getAmountSpent() * -1.0F));
						lblAmountSpent.setText(getResources().getText(R.string.AmountSaved));
					}
					else
					{
						lblAmountSpent.setText(getResources().getText(R.string.AmountSpent));
					}
					break;
			}
		}
	}
	
	private void UpdateAccount()
	{
		if(mAccount != null)
		{
			Toast toast;
			// Update the existing account
			if(mName.getText().toString().equals(""))
			{
				// account name should never be empty
				toast = Toast.makeText(this, R.string.AccountNameWarning, Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				mAccount.setAccountName(mName.getText().toString());
				// An empty field saves as 0, and any other text is converted to a float by
				// parseCurrency.
				float balance = 0;
				String strBalance = mBalance.getText().toString();
				if(!strBalance.equals(""))
				{
					balance = GeneralFunctions.parseCurrency(strBalance);
				}
				float limit = 0;
				String strLimit = mLimit.getText().toString();
				if(!strLimit.equals(""))
				{
					limit = GeneralFunctions.parseCurrency(strLimit);
				}
				// Both the starting and the current balance get the entered amount, so saving an
				// edit resets the current balance to it.
				mAccount.setStartingBalance(balance);
				mAccount.setBalance(balance);
				mAccount.setLimit(limit);
				mAccount.setAccountType(mType.getSelectedItemPosition() + 1); // +1 to match account type values
				
				// The whole account is written back before the screen closes; a blank name instead
				// keeps the screen open with a toast.
				mDBAdapter.updateAccount(mAccount);
				// Finished, close the activity
				finish();
			}
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Closes the adapter opened in onCreate, but only if it is still open.
		if(mDBAdapter.isOpen())
			mDBAdapter.close();
	}
	
    /**
     * Builds the lite limit dialog when showDialog(LITE_ACCOUNT_NAG) is called; any other id
     * returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) 
        {
	        case(LITE_ACCOUNT_NAG):
	        	dialog = new AlertDialog.Builder(AddAccount.this)
	        	.setIcon(R.drawable.alert_dialog_icon)
	        	.setTitle(R.string.MaxAccounts)
	        	.setMessage(R.string.MaxAccountsMessage)
	        	.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() 
	        	{
	        		public void onClick(DialogInterface dialog, int whichButton) 
	        		{
	        			// nothing to be done
	        		}
	        	})
	        	.create();
	        	break;
	    }
	    return dialog;
    }
}
