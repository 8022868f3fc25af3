/*
 * Presents one form that either creates a new expense or edits an existing one, chosen by the
 * "Mode" extra of the launching intent, and writes the result through DBAdapter. onCreate opens
 * the database, fills the type, category and account spinners, then either loads the stored
 * expense into the fields or prepares an empty form preset with the last used category and
 * account. Category and account spinners list a "No" entry at position 0, so each list position is
 * one more than its array index, and -1 stands for no choice in storage. The picked date lives in
 * mCalendar, which UpdateExpense writes back as milliseconds before closing the screen.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class  AddExpense extends Activity {
	/**
	 * Read from the shared preferences in onCreate; when true, new expenses are capped and the
	 * flag is forwarded to the help and about screens.
	 */
	private boolean isLite = false;	
	private static final int MODE_ADD = 1;
	private static final int MODE_EDIT = 2;
	
	// Dialog Constants
    private static final int DATE_DIALOG_ID = 1;
    /**
     * Dialog ids for showDialog; they must stay distinct from LITE_EXPENSE_NAG so onCreateDialog
     * picks the right branch.
     */
    private static final int TIME_DIALOG_ID = 2;
    
    /**
     * Negative ids for the options menu items, matched in onMenuItemSelected.
     */
    private static final int VIEW_ABOUT = -2;
    private static final int VIEW_HELP = -3;
	
	// Module Constants
	private static final int MODULE_CATEGORIES = 100;
	private static final int MODULE_ACCOUNTS = 101;
	/**
	 * Only MODULE_ADD_EXPENSE is sent, as the "Module" extra to the help screen.
	 */
	private static final int MODULE_EXPENSES = 102;
	private static final int MODULE_ADD_CATEGORY = 103;
	private static final int MODULE_ADD_ACCOUNT = 104;
	private static final int MODULE_ADD_EXPENSE = 105;
	
	// Alert dialog Int's
	private static final int LITE_EXPENSE_NAG = -6;
	
	/**
	 * Holds MODE_EDIT or the add default; -1 when the intent has no extras, which onCreate treats
	 * as add.
	 */
	private int mMode = -1;
	private int mExpenseId = -1;	
	private int mTypeId = -1;
	private int mCategoryId = 0;
	/**
	 * Updated by the spinner listeners: the chosen row's id, or -1 for the "No" entry.
	 */
	private int mAccountId = 0;
	
	/**
	 * The record being written; in add mode it is the row just inserted by SaveNewExpense.
	 */
	private Expense mExpense = null;
	private Context mContext = null;
	private DBAdapter mDBAdapter = null;
	/**
	 * Parallel to spinner rows 1..n; row 0 is the "No Category" entry, so position p maps to
	 * mCategories[p - 1].
	 */
	private Category[] mCategories = null;
	private Account[] mAccounts = null;
	
	private AutoCompleteTextView mName = null;
	private EditText mMemo = null;
	private Spinner mType = null;
	private Spinner mCategory = null;
	private Spinner mAccount = null;
	private EditText mAmount = null;
	private Button mEdit = null;
	private Button mAdd = null;
	
	private TextView mDateDisplay = null;
    private Button mbtnSetExpenseDate = null;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute = 0;
    
    /**
     * Source of the stored date; in edit mode LoadExpense sets it from the expense before onCreate
     * reads the day, month, year, hour and minute fields.
     */
    private Calendar mCalendar = null;
    private String[] mExpenseNames = null;

	private Preferences preferences = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Save context
		mContext = this;
		
		// Set theme
		setTheme(R.style.CarbonGrayTheme);
		
        // Database
		mDBAdapter = new DBAdapter(mContext);
		// Kept open for the activity's lifetime and closed in onDestroy.
		mDBAdapter.open();
		
		preferences = Global.preferences;
		
        // Date/Time
        mCalendar = GregorianCalendar.getInstance();
	
		// Extras may be null when started without any, so each read below is guarded.
		Bundle extras = getIntent().getExtras();
		mMode = (extras != null) ? extras.getInt("Mode") : -1;
		
		isLite = preferences.getIsLite();
		
		// PopulateSpinner must run before LoadExpense or setLastValues, since both index into
		// mCategories and mAccounts that it loads.
		switch(mMode)
		{
		case MODE_EDIT:
			setContentView(R.layout.editexpense);
			PopulateSpinner();
		    mExpenseId = (extras != null) ? extras.getInt("ExpenseId") : -1;		    
			LoadExpense(mExpenseId);
		break;		
		default:
			setContentView(R.layout.addexpense);
			PopulateSpinner();
			PrepareAddExpense();
			setLastValues();
		break;
		}
	    // Suggests earlier expense names as the user types; the adapter is attached only when at
	    // least one name exists, and threshold 1 starts suggestions after one character.
	    mExpenseNames = mDBAdapter.getExpenseNames();
	    AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.txtExpenseName);
	    if(mExpenseNames != null && mExpenseNames.length > 0)
	    {
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mExpenseNames);
			textView.setAdapter(adapter);
	    	textView.setThreshold(1);
	    }
 
        // Date Display
        mDateDisplay = (TextView) findViewById(R.id.lblExpenseDate);
        // The layout may lack this button, so the click handler is attached only when it is found.
        mbtnSetExpenseDate = (Button) findViewById(R.id.btnSetExpenseDate);
        
        // Date Button Handler
        if(mbtnSetExpenseDate != null)
        {
	        mbtnSetExpenseDate.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                showDialog(DATE_DIALOG_ID);
	            }
	        });
        }
 
        // get the current date
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        mMonth = mCalendar.get(Calendar.MONTH);
        mYear = mCalendar.get(Calendar.YEAR);
        
        // get the current time
        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mMinute = mCalendar.get(Calendar.MINUTE);
        
        // display the current date        
        if(mDateDisplay != null)
        {
        	Date date = new Date(mCalendar.getTimeInMillis());
        	DateFormat df = android.text.format.DateFormat.getDateFormat(this);
            mDateDisplay.setText(df.format(date));
        }
	}
	
	/**
	 * Presets the category and account spinners from the values remembered by the last save; for a
	 * stored category id equal to the third array entry, the counter reaches 2 and row 3 is
	 * selected, skipping the "No Category" row. An id not found leaves the spinner unchanged.
	 */
	public void setLastValues()
	{
		mCategory = (Spinner)findViewById(R.id.spnCategory);
		int nCatCount = -1;
		// Category
		int categoryid = Global.values.getLastCategory();
		if(categoryid != -1)
		{
			for(Category category : mCategories)
			{
				nCatCount++;
				if(category.getCategoryId() == categoryid)
				{
					// Plus one because spinner row 0 is the "No Category" entry.
					mCategory.setSelection(nCatCount + 1);
					break;
				}				
			}
		}
		else { mCategory.setSelection(0); }
		
		// Account
		mAccount = (Spinner)findViewById(R.id.spnAccount);
		int nAccCount = -1;
		
		int accountid = Global.values.getLastAccount();
		if(accountid != -1)
		{
			for(Account account : mAccounts)
			{
				nAccCount++;
				if(account.getAccountId() == accountid)
				{
					mAccount.setSelection(nAccCount + 1);
					// Returning here has the same effect as break, as nothing follows the loop.
					return;
				}				
			}
		}
		else { mAccount.setSelection(0); }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Orders 1 and 3 place Help before About in the menu.
		menu.add(Menu.NONE, VIEW_HELP, 1, R.string.Help)
	    	.setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, VIEW_ABOUT, 3, R.string.About)
	    	.setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		
		Intent i;
		
	    switch (item.getItemId()) {
	    case VIEW_HELP:
			i = new Intent(this, ViewHelp.class);
			i.putExtra("isLite", isLite);
			// Tells the help screen which module's help to show.
			i.putExtra("Module", MODULE_ADD_EXPENSE);
			startActivity(i);
	    	return true;
	    case VIEW_ABOUT:
    		i = new Intent(this, ViewAbout.class);
    		i.putExtra("isLite", isLite);
    		startActivity(i);
	    	return true;
	    }
	    
	    return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Fills the three spinners and attaches listeners that keep mTypeId, mCategoryId and
	 * mAccountId in step with the selection.
	 */
	public void PopulateSpinner()
	{
		mType = (Spinner) findViewById(R.id.spnExpenseType);
		mType.setPrompt(mContext.getString(R.string.SelectExpenseType));
		
		// Expense Type Spinner
		String[] types = {"Expense", "Income"};
        // Type rows: position 0 is "Expense" and 1 is "Income"; the stored type is position + 1,
        // so 1 or 2.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
		for(String type : types)
		{
			adapter.add(type);
		}
		
		mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) { 
	            if(position > 0)
	            {
	            	// Only Income (position 1) gives a type id; Expense gives -1 here.
	            	mTypeId = position;
	            }
	            else { mTypeId = -1; }
	        }
	        public void onNothingSelected(AdapterView<?> parent) {}
	    });
		mType.setAdapter(adapter);
		
		// Category Spinner
		mCategory = (Spinner) findViewById(R.id.spnCategory);
		mCategory.setPrompt(mContext.getString(R.string.SelectCategory));
        
        // Reloaded on each call; setLastValues and UpdateExpense rely on the array matching the
        // spinner order built below.
        mCategories = mDBAdapter.getCategories();
        ArrayAdapter<CharSequence> catadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        catadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
     
        int nCatCount = mCategories.length;
        // Added first so every real category sits one row below its array index.
        catadapter.add("No Category");
        for(int iCount = 0 ; iCount < nCatCount ; iCount ++)
		{
			catadapter.add(mCategories[iCount].getCategoryName());
		}
		
		mCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) { 
	            if(position > 0)
	            {
	            	// Position 3, for instance, maps to mCategories[2].
	            	mCategoryId = mCategories[position - 1].getCategoryId();	
	            }
	            else { mCategoryId = -1; }	            
	        }
	        public void onNothingSelected(AdapterView<?> parent) {}
	    });
		mCategory.setAdapter(catadapter);
		
		// Account Spinner
		mAccount = (Spinner) findViewById(R.id.spnAccount);
		mAccount.setPrompt(mContext.getString(R.string.SelectAccount));
        
        mAccounts = mDBAdapter.getAccounts();
        ArrayAdapter<CharSequence> accadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        accadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        int nAccCount = mAccounts.length;
        // Same "No" row offset as categories, matched by the position - 1 lookups.
        accadapter.add("No Account");
        for(int iCount = 0 ; iCount < nAccCount ; iCount ++)
		{
			accadapter.add(mAccounts[iCount].getAccountName());
		}
        
        mAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) { 
	            if(position > 0)
	            {
	            	mAccountId = mAccounts[position - 1].getAccountId();
	            }
	            else { mAccountId = -1; }	            
	        }
	        public void onNothingSelected(AdapterView<?> parent) {}
	    });
		mAccount.setAdapter(accadapter);
	}
	
	/**
	 * Only the add layout needs these bindings; the edit layout binds its own fields in
	 * LoadExpense.
	 */
	private void PrepareAddExpense()
	{
		mName = (AutoCompleteTextView) findViewById(R.id.txtExpenseName);
		mMemo = (EditText) findViewById(R.id.txtMemo);
		mAmount = (EditText) findViewById(R.id.txtAmount);
		mType = (Spinner) findViewById(R.id.spnExpenseType);
		mAdd = (Button) findViewById(R.id.btnAddExpense);
		
		mAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	SaveNewExpense();
            }
        });
	}
	
	private void SaveNewExpense()
	{
		// In the lite edition no more than 20 expenses may be stored; reaching that shows the
		// limit dialog and saves nothing.
		if(isLite && mDBAdapter.getNumExpenses() >= 20)
		{   	
	        showDialog(LITE_EXPENSE_NAG);
		}
		else
		{
			if(mName.getText().toString().equals(""))
			{
				Toast toast = Toast.makeText(this, R.string.ExpenseNameWarning, Toast.LENGTH_SHORT);
				toast.show();				
			}
			else
			{
				// Inserts an empty row first and reads it back, so UpdateExpense can fill and
				// store it the same way an edit does.
				int expenseid = mDBAdapter.addExpense();
				mExpense = mDBAdapter.getExpense(expenseid);
				if(mExpense != null)
				{
	        		UpdateExpense();
				}
			    // Called whether or not the inserted row could be read back.
			    finish();
			}
		}
	}
	
	/**
	 * Copies the stored expense into the edit form and wires the update button; nothing is bound
	 * if the id is not found.
	 */
	private void LoadExpense(int expenseid)
	{
		mExpense = mDBAdapter.getExpense(expenseid);
		if(mExpense != null)
		{
			mName = (AutoCompleteTextView) findViewById(R.id.txtExpenseName);
			mAmount = (EditText) findViewById(R.id.txtAmount);
			
			mName.setText(mExpense.getExpenseName());
			mAmount.setText(GeneralFunctions.toFixedCurrency(mExpense.getAmount()));
			
			mMemo = (EditText) findViewById(R.id.txtMemo);
			mMemo.setText(mExpense.getMemo());
			
			// Set expense type
			mType = (Spinner) findViewById(R.id.spnExpenseType);
			int expensetype = mExpense.getExpenseType();
			// Stored types start at 1 while spinner rows start at 0, so Income (2) selects row 1.
			expensetype -= 1;
			mType.setSelection(expensetype);
			
			// Set category
			mCategory = (Spinner)findViewById(R.id.spnCategory);
			int nCatCount = -1;
			int categoryid = mExpense.getCategory();
			if(categoryid != -1)
			{
				for(Category category : mCategories)
				{
					nCatCount++;
					if(category.getCategoryId() == categoryid)
					{
						mCategory.setSelection(nCatCount + 1);
						break;
					}				
				}
			}
			else { mCategory.setSelection(0); }
			
			// Set account
			mAccount = (Spinner)findViewById(R.id.spnAccount);
			int nAccCount = -1;
			
			int accountid = mExpense.getAccount();
			if(accountid != -1)
			{
				for(Account account : mAccounts)
				{
					nAccCount++;
					if(account.getAccountId() == accountid)
					{
						mAccount.setSelection(nAccCount + 1);
						break;
					}				
				}
			}
			else { mAccount.setSelection(0); }
			
			mEdit = (Button) findViewById(R.id.btnUpdateExpense);
			mEdit.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	UpdateExpense();
	            }
	        });
			
			long date = mExpense.getDate();
			// A zero date keeps the calendar on the current time set in onCreate.
			if(date != 0)
			{
				mCalendar.setTimeInMillis(date);
			}
		}
	}
	
	/**
	 * Validates the name, copies every field into mExpense, remembers the category and account for
	 * the next new expense, stores the record and closes the screen. An empty name only shows a
	 * warning and keeps the form open.
	 */
	private void UpdateExpense()
	{
		if(mExpense != null)
		{
			String strName = mName.getText().toString();
			if(strName.equals(""))
			{
				Toast toast = Toast.makeText(this, R.string.ExpenseNameWarning, Toast.LENGTH_SHORT);
				toast.show();				
			}
			else
			{
				mExpense.setExpenseName(strName);
				String strAmount = mAmount.getText().toString();
				// An empty amount field is saved as 0.
				float amount = 0;
				if(!strAmount.equals("")) 
				{ 
					amount = GeneralFunctions.parseCurrency(strAmount); 
				}
				mExpense.setAmount(amount);
				mExpense.setMemo(mMemo.getText().toString());
				// Reverses the position-to-type mapping: row 0 becomes 1, row 1 becomes 2.
				mExpense.setExpenseType(mType.getSelectedItemPosition() + 1);
				
				if(mCategory == null)
				{
					mCategory = (Spinner) findViewById(R.id.spnCategory);
				}
				int position = mCategory.getSelectedItemPosition();
				
				// The "No Category" row clears both current and previous category and resets the
				// remembered value.
				if(position == 0)
				{
					mExpense.setPreviousCategory(-1);
					mExpense.setCategory(-1);
					Global.values.setLastCategory(-1);
				}
				else
				{
					Category category = mCategories[position - 1];
					if(category != null)
					{
						int categoryid = category.getCategoryId();
						Global.values.setLastCategory(categoryid);
						
						int previouscategoryid = mExpense.getCategory();
						// When the category changes, the old id is kept as the previous category;
						// for an expense moved from category 4 to 7, previous becomes 4 and
						// current 7.
						if(categoryid != previouscategoryid)
						{
							mExpense.setPreviousCategory(previouscategoryid);
							mExpense.setCategory(categoryid);
						}
						else
						{
							mExpense.setCategory(categoryid);
						}
					}
				}
				
				if(mAccount == null)
				{
					mAccount = (Spinner) findViewById(R.id.spnAccount);
				}
				position = mAccount.getSelectedItemPosition();
				
				// Account handling mirrors the category block, including the previous account kept
				// on a change.
				if(position == 0)
				{
					mExpense.setPreviousAccount(-1);
					mExpense.setAccount(-1);
					Global.values.setLastAccount(-1);
				}
				else
				{
					Account account = mAccounts[position - 1];
					if(account != null)
					{
						int accountid = account.getAccountId();
						Global.values.setLastAccount(accountid);
						
						int previousaccountid = mExpense.getAccount();
						if(accountid != previousaccountid)
						{
							mExpense.setPreviousAccount(previousaccountid);
							mExpense.setAccount(accountid);
						}
						else
						{
							mExpense.setAccount(accountid);
						}
					}
				}
				
				// The stored date comes from mCalendar, which updateDisplay resets when a date is
				// picked.
				mExpense.setDate(mCalendar.getTimeInMillis());
				
				mDBAdapter.updateExpense(mExpense);
				
				finish();
			}
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
    	
        switch (id) {
		// Limit dialog for the lite edition; its OK button only dismisses it.
		case LITE_EXPENSE_NAG:
        	dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.MaxExpenses)
			.setMessage(R.string.MaxExpensesMessage)
			.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
			break;
        case DATE_DIALOG_ID:
            // mMonth is zero-based, as Calendar.MONTH and the date picker both use it.
            dialog = new DatePickerDialog(this,
                mDateSetListener,
                mYear, mMonth, mDay);
            break;
        case TIME_DIALOG_ID:
        	dialog = new TimePickerDialog(this,
                mTimeSetListener,
                mHour, mMinute, false);
            break;
        default:
        	dialog = null;
        	break;
        }
        return dialog;
    }
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialogs created by showDialog are reused, so they are refreshed here with the current
        // fields each time they open.
        switch (id) {
        case DATE_DIALOG_ID:
            ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
            break;
        case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
        default:
        	break;
        }
    }
    
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    // Stored before updateDisplay rebuilds the calendar from these fields.
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDisplay();
                }
            };
            
    // the callback received when the user "sets" the time in the dialog
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    mHour = hourOfDay;
                    mMinute = minute;
                    updateDisplay();
                }
            };
            
            /**
             * Builds a fresh calendar at the current moment and overwrites only year, month and
             * day, so the hour and minute come from the time this runs; it then shows the date in
             * the device's format.
             */
            private void updateDisplay() {
            	mCalendar = GregorianCalendar.getInstance();
            	mCalendar.set(mYear, mMonth, mDay);
            	Date date = new Date(mCalendar.getTimeInMillis());
            	DateFormat df = android.text.format.DateFormat.getDateFormat(this);
                mDateDisplay.setText(df.format(date));
            }
        
            private static String pad(int value) {
                // Zero-pads to two digits: 7 becomes "07", 12 stays "12".
                return (value >= 10) ? String.valueOf(value) : "0" + String.valueOf(value);
            }
            
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the connection opened in onCreate, and only if it is still open.
		if(mDBAdapter.isOpen())
		{
			mDBAdapter.close();
		}
	}
}
