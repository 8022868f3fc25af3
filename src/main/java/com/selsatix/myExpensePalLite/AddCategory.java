/*
 * Lets the user add, edit or view one budget category, and onCreate chooses the layout from the
 * "Mode" extra. Add and edit both end in UpdateCategory, which copies the name, budget and type
 * from the form into the shared mCategory and saves it through the database adapter. Adding first
 * inserts a blank row and reads it back so there is a category to fill. View mode only reads the
 * category and shows its budget, remaining amount and the amount spent derived from them. The
 * adapter lives from onCreate to onDestroy.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

public class AddCategory extends Activity {
	
	private static final int MODE_ADD = 1;
	private static final int MODE_EDIT = 2;
	private static final int MODE_VIEW = 3;
	private static final int VIEW_ABOUT = -2;
	private static final int VIEW_HELP = -3;
	
	/**
	 * Module codes are passed to ViewHelp as the "Module" extra; this screen only sends
	 * MODULE_ADD_CATEGORY.
	 */
	private static final int MODULE_CATEGORIES = 100;
	private static final int MODULE_ACCOUNTS = 101;
	private static final int MODULE_EXPENSES = 102;
	private static final int MODULE_ADD_CATEGORY = 103;
	private static final int MODULE_ADD_ACCOUNT = 104;
	private static final int MODULE_ADD_EXPENSE = 105;
	
	private int mMode = -1;
	private int mCategoryId = -1;
	private int mTypeId = -1;
	private Context mContext = null;
	private DBAdapter mDBAdapter = null;
	
	private boolean isLite = false;
	
	/**
	 * The category being edited or filled, shared by LoadCategory, SaveNewCategory and
	 * UpdateCategory; UpdateCategory does nothing while it is null.
	 */
	private Category mCategory = null;
	
	private EditText mName = null;
	private EditText mBudget = null;
	
	private TextView mNameView = null;
	private TextView mBudgetView = null;
	private TextView mRemainingView = null;
	private TextView mCategoryTypeView = null;
	private TextView mAmountSpent = null;
	private TextView mNumTransactions = null;
	
	private Spinner mType = null;
	
	private Button mAdd = null;
	private Button mEdit = null;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mContext.setTheme(R.style.CarbonGrayTheme);
        mDBAdapter = new DBAdapter(mContext);
        mDBAdapter.open();
        Bundle extras = getIntent().getExtras();
        mMode = (extras != null) ? extras.getInt("Mode") : -1;
        // The lite flag comes from the intent extras, defaults to false when there are none, and
        // is only passed on to the About and Help screens.
        isLite = (extras != null) ? extras.getBoolean("isLite") : false;
        
        // Only edit and view are matched; any other mode, including MODE_ADD or the -1 given
        // without extras, opens the add layout.
        switch(mMode)
        {
        	case(MODE_EDIT):
        		setContentView(R.layout.editcategory);
            	// The spinner is populated before LoadCategory calls setSelection on it.
            	PopulateSpinner();
            	mCategoryId = (extras != null) ? extras.getInt("CategoryId") : -1;
            	LoadCategory(mCategoryId);
            	break;
        	case(MODE_VIEW):
        		setContentView(R.layout.viewcategory);
        		mCategoryId = (extras != null) ? extras.getInt("CategoryId") : -1;
        		LoadViewCategory(mCategoryId);
        		break;
        	default:
        		setContentView(R.layout.addcategory);
            	PopulateSpinner();
            	PrepareAddCategory();
        		break;
        }        
    }
    
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items with a lower order value are listed first
		menu.add(0, VIEW_HELP, 1, R.string.Help).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, VIEW_ABOUT, 3, R.string.About).setIcon(android.R.drawable.ic_menu_info_details);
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
				i.putExtra("Module", MODULE_ADD_CATEGORY);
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
		mType = (Spinner)findViewById(R.id.spnCategoryType);
		mType.setPrompt(mContext.getString(R.string.SelectCategoryType));
		// A spinner position maps to a stored type code by adding one: position 0 "Expenses" is
		// type 1 and position 1 "Savings" is type 2.
		String[] types = {"Expenses", "Savings"};
		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		for(int iCount = 0, length = types.length; iCount < length; iCount++)
			adapter.add(types[iCount]);
		
		mType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Position 1 is stored in mTypeId and position 0 resets it to -1; saving reads the
				// spinner position directly, not this field.
				if(position > 0)
					mTypeId = position;
				else
					mTypeId = -1;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		mType.setAdapter(adapter);
	}
	
	private void PrepareAddCategory()
	{
		mName = (EditText)findViewById(R.id.txtCategoryName);
		mBudget = (EditText)findViewById(R.id.txtBudget);
		mType = (Spinner)findViewById(R.id.spnCategoryType);
		mAdd = (Button)findViewById(R.id.btnAddCategory);
		
		mAdd.setOnClickListener(new View.OnClickListener () {

			public void onClick(View arg0) {
				// Save a new category
				SaveNewCategory();
			}
			
		});
	}
	
	private void SaveNewCategory() {
		Toast toast;
		// The name is checked before addCategory so that a blank name never creates a row; unlike
		// accounts, there is no lite limit on categories.
		if(mName.getText().toString().equals(""))
		{
			// category name should never be empty
			toast = Toast.makeText(this, R.string.CategoryNameWarning, Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			// addCategory inserts a blank row and returns its id. The row is read back for
			// UpdateCategory to fill, and the screen closes even if the read returns null.
			int categoryid = mDBAdapter.addCategory();
			mCategory = mDBAdapter.getCategory(categoryid);
			if(mCategory != null)
			{
				UpdateCategory();
			}
			// Finished, close the activity
			finish();
		}
	}
	
	private void LoadCategory(int categoryid)
	{
		mCategory = mDBAdapter.getCategory(categoryid);
		if(mCategory != null)
		{
			mName = (EditText)findViewById(R.id.txtCategoryName);
			mBudget = (EditText)findViewById(R.id.txtBudget);
			mName.setText(mCategory.getCategoryName());
			// The budget is shown in the plain fixed format that parseCurrency reads back on save.
			mBudget.setText(GeneralFunctions.toFixedCurrency(mCategory.getBudget()));
			mType = (Spinner)findViewById(R.id.spnCategoryType);
			// A stored type of 1 or 2 becomes spinner position 0 or 1.
			int categorytype = mCategory.getCategoryType() - 1;
			mType.setSelection(categorytype);
			// Now hook up the button
			mEdit = (Button)findViewById(R.id.btnUpdateCategory);
			mEdit.setOnClickListener(new View.OnClickListener () {

				public void onClick(View arg0) {
					// Update an existing category
					UpdateCategory();
				}
				
			});
		}
	}
	
	private void LoadViewCategory(int categoryid)
	{
		mCategory = mDBAdapter.getCategory(categoryid);
		if(mCategory != null)
		{
			mNameView = (TextView)findViewById(R.id.txtCategoryName);
			mBudgetView = (TextView)findViewById(R.id.txtBudget);
			mRemainingView = (TextView)findViewById(R.id.txtRemaining);
			mCategoryTypeView = (TextView)findViewById(R.id.txtCategoryType);
			mAmountSpent = (TextView)findViewById(R.id.txtAmountSpent);
			mNumTransactions = (TextView)findViewById(R.id.txtNumExpenses);
			mNameView.setText(mCategory.getCategoryName());
			mBudgetView.setText(GeneralFunctions.formatCurrency(mCategory.getBudget()));
			mRemainingView.setText(GeneralFunctions.formatCurrency(mCategory.getRemaining()));
			mCategoryTypeView.setText(mCategory.getCategoryTypeName());
			// Amount spent is the budget minus the remaining amount; for example, a budget of 200
			// with 75 remaining shows 125.
			mAmountSpent.setText(GeneralFunctions.formatCurrency(mCategory.getBudget() - mCategory.getRemaining()));
			mNumTransactions.setText(mCategory.getNumTransactions() + "");
		}
	}
	
	private void UpdateCategory()
	{
		if(mCategory != null)
		{
			Toast toast;
			// Update the existing category
			if(mName.getText().toString().equals(""))
			{
				// category name should never be empty
				toast = Toast.makeText(this, R.string.CategoryNameWarning, Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				mCategory.setCategoryName(mName.getText().toString());
				// An empty budget field saves as 0, and any other text goes through parseCurrency.
				float budget = 0;
				String strBudget = mBudget.getText().toString();
				if(!strBudget.equals(""))
				{
					budget = GeneralFunctions.parseCurrency(strBudget);
				}
				mCategory.setBudget(budget);
				mCategory.setCategoryType(mType.getSelectedItemPosition() + 1); // +1 to match category type values
				
				// The category is written back before the screen closes; a blank name instead
				// keeps the screen open with a toast.
				mDBAdapter.updateCategory(mCategory);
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
}
