/*
 * Lists expenses from the database in a ListView, filtered by a category spinner whose first
 * entry, "All", maps to category id -1. The spinner's selection listener, onResume and the delete
 * dialog all call fillData. fillData refills the shared mExpenses list in place, so the
 * ExpenseAdapter built over that same list redraws. Tapping a row, or choosing Edit from its
 * context menu, opens AddExpense in edit mode with that row's expense id. Delete stores the id in
 * mDeleteExpenseId and asks for confirmation through a managed dialog before deleting and
 * reloading. The database adapter is opened in onCreate and closed in onDestroy, so every query
 * here runs between those two calls.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ViewExpenses extends Activity {
    private static final int DELETE_ID = 0; 
    private static final int EDIT_ID = 1;  
    private static final int ADD_ID = 2;

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int CONFIRM_DELETE_EXPENSE = 1;

    private static final int VIEW_ABOUT = -1;
    private boolean isLite = false;
    private static final int VIEW_HELP = -3;
    private static final int ADD_EXPENSE = 4;

    /**
     * Module codes sent to ViewHelp under the "Module" extra; ViewHelp declares the same values,
     * so both sets must stay equal.
     */
    private static final int MODULE_CATEGORIES = 100;
    private static final int MODULE_ACCOUNTS = 101;
    private static final int MODULE_EXPENSES = 102;
    private static final int MODULE_ADD_CATEGORY = 103;
    private static final int MODULE_ADD_ACCOUNT = 104;
    private static final int MODULE_ADD_EXPENSE = 105;

    /**
     * Values sent as the "Mode" extra to AddExpense and AddCategory.
     */
    private static final int MODE_ADD = 1;
    private static final int MODE_EDIT = 2;
    
    private Context mContext = null;
    private DBAdapter mDBAdapter = null;
    
    /**
     * Backing list shared with mExpenseAdapter; fillData changes it in place, so it must not be
     * swapped for a new list once the adapter is built.
     */
    private ArrayList<Expense> mExpenses = null;
    private ExpenseAdapter mExpenseAdapter= null;
    private ListView mExpenseList = null;

    /**
     * Id of the expense awaiting confirmation; set from the context menu and read when the
     * dialog's Delete button is pressed.
     */
    private int mDeleteExpenseId = 0;
    
    private Spinner mCategory = null;
    /**
     * Categories in the same order as spinner entries 1..n, so spinner position p maps to
     * mCategories[p-1].
     */
    private Category mCategories[] = null;
    /**
     * Selected category id, or -1 when "All" is chosen; passed unchanged to getExpenses.
     */
    private int mCategoryId = -1;
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	boolean retVal = false;
    	// Item ids come from onCreateOptionsMenu; any other id goes to the platform default
    	// handling.
    	switch(item.getItemId())
    	{
    		case VIEW_HELP:
    		{
    	        Intent i = new Intent(this, ViewHelp.class);
    	        i.putExtra("isLite", isLite);
    	        // Tells ViewHelp which help layout to show; 102 selects help_expenses.
    	        i.putExtra("Module", MODULE_EXPENSES);
    	        startActivity(i);
    	        retVal = true;
    			break;
    		}
    		case VIEW_ABOUT:
    		{
    			Intent i = new Intent(this, ViewAbout.class);
    			i.putExtra("isLite", isLite);
    			startActivity(i);
    			retVal = true;
    			break;
    		}
    		case ADD_EXPENSE:
    		{
    			Intent i = new Intent(this, AddExpense.class);
    			i.putExtra("Mode", MODE_ADD);
    			i.putExtra("isLite", isLite);
    			startActivity(i);
    			retVal = true;
    			break;    			
    		}
    		default:
    		{
    			retVal = super.onMenuItemSelected(featureId, item);
    			break;
    		}
    	}
    	return retVal;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	// The item ids added here are the cases handled in onMenuItemSelected.
    	menu.add(0, ADD_EXPENSE, 0, R.string.AddExpense).setIcon(android.R.drawable.ic_menu_add);        
		menu.add(0, VIEW_HELP, 1, R.string.Help).setIcon(android.R.drawable.ic_menu_help);
		
		return true;    	
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.CarbonGrayTheme);
		setContentView(R.layout.viewexpenses);
		
    	Bundle extras = getIntent().getExtras();
    	// With no extras bundle the flag is false; it is forwarded to every activity started from
    	// here and hides the account row in each list item.
    	isLite = extras != null ? extras.getBoolean("isLite") : false;

		mContext = this;
		// Opened before PopulateSpinners and fillData because both query the database.
		mDBAdapter = new DBAdapter(mContext);
		//Open the DB
		mDBAdapter.open();

		PopulateSpinners();
        Button btnMainMenu = (Button) findViewById(R.id.btnAddExpense);
        btnMainMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        		AddExpense();    
            }
        });        
	    Button btnAddCategory = (Button) findViewById(R.id.btnAddCategory);
		btnAddCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
        		Intent i = new Intent(mContext, AddCategory.class);
        		i.putExtra("Mode", MODE_ADD);
        		i.putExtra("isLite", isLite);
        		startActivity(i);
            }
        });

		mExpenseList = (ListView)findViewById(R.id.lstExpenses);
	    //Add a click listener to the list
		mExpenseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Intent i = new Intent(mContext, AddExpense.class);
				// A position at or past the end of the list opens nothing.
				if(position < mExpenses.size())
				{
					Expense targetExpense = mExpenses.get(position);
					i.putExtra("Mode", MODE_EDIT);
					i.putExtra("isLite", isLite);
					i.putExtra("ExpenseId", targetExpense.getExpenseId());
					startActivity(i);
				}
			}
		});
		// A long press on a row then calls onCreateContextMenu.
		registerForContextMenu(mExpenseList);
		
        // Create the ArrayList and then the Adapter:
        mExpenses = new ArrayList<Expense>();
        // The adapter keeps a reference to mExpenses rather than its own data, which is why
        // fillData can refill the list and only needs to notify.
        mExpenseAdapter = new ExpenseAdapter(this, R.layout.expense_row, mExpenses);
		mExpenseList.setAdapter(mExpenseAdapter);
		
		fillData();		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Only closes a connection that is still open.
		if(mDBAdapter.isOpen())
		{
			mDBAdapter.close();
		}		
	}
		
	/**
	 * Rebuilt on every resume so that categories added in AddCategory show up. Setting a new
	 * adapter makes the spinner fire onItemSelected, which also reloads the list; the chosen
	 * category stays selected.
	 */
	public void PopulateSpinners()
	{
    	mCategory = (Spinner) findViewById(R.id.spnCategory);
    	mCategory.setPrompt(mContext.getString(R.string.SelectCategory));   
    	mCategories = mDBAdapter.getCategories();
    	ArrayAdapter<CharSequence> catadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);  
    	catadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	catadapter.add("All");
    	for(int iCount = 0, length = mCategories.length; iCount < length; iCount++)
    	{
    		catadapter.add(mCategories[iCount].getCategoryName());
    	}
    	mCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is "All"; for example, position 3 picks mCategories[2].
				if(position > 0)
				{
					mCategoryId = mCategories[position-1].getCategoryId();
				}
				else
				{
					mCategoryId = -1;
				}
				fillData();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		
    	});
    	mCategory.setAdapter(catadapter);
    	// Keeps the chosen filter across the rebuild; a category that is gone falls back to "All".
    	for(int iCount = 0, length = mCategories.length; iCount < length; iCount++)
    	{
    		// The + 1 skips the "All" entry, so the first category is spinner position 1.
    		if(mCategories[iCount].getCategoryId() == mCategoryId)
    		{
    			mCategory.setSelection(iCount + 1);
    		}
    	}
	}    	
    
    public void AddExpense()
    {
    	Intent i = new Intent(this, AddExpense.class);
    	i.putExtra("Mode", MODE_ADD);
    	i.putExtra("isLite", isLite);
    	startActivity(i);   	
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.ViewExpenseMenuTitle);
        menu.add(0, EDIT_ID, 0, "Edit Expense");
        menu.add(0, DELETE_ID, 1, "Delete Expense");
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	boolean retVal = false;
    	// info.position is the long-pressed row's index in the adapter, whose data is mExpenses.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case DELETE_ID:
                {
                    Expense targetExpense = (Expense)mExpenseList.getAdapter().getItem(info.position);
                    mDeleteExpenseId = targetExpense.getExpenseId();
                    // The dialog is built once by onCreateDialog and reused on later calls, so the
                    // id is kept in a field and read when Delete is pressed rather than captured
                    // here.
                    showDialog(CONFIRM_DELETE_EXPENSE);
                    retVal = true;
                    break;
                }
            case EDIT_ID:
                {
        			Intent i = new Intent(mContext, AddExpense.class);
        			Expense newExpense = (Expense)mExpenseList.getAdapter().getItem(info.position);
        			i.putExtra("ExpenseId", newExpense.getExpenseId());
        			i.putExtra("Mode", MODE_EDIT);
        			i.putExtra("isLite", isLite);
        			startActivity(i);   
        			retVal = true;
                    break;
                }
            default:
            	{
                    retVal = super.onContextItemSelected(item);
            		break;
            	}
        }
    	return retVal;
    }    
        
	@Override
	protected Dialog onCreateDialog(int id) 
	{
        // Returns null for any id other than CONFIRM_DELETE_EXPENSE.
        Dialog dialog = null;
        switch(id) 
        {
        	case CONFIRM_DELETE_EXPENSE:
        	{
        		dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.ConfirmDeleteExpense)
                .setMessage(R.string.ConfirmDeleteExpenseMessage)
                .setPositiveButton(R.string.DeleteExpense, new DialogInterface.OnClickListener() 
                {
	        		public void onClick(DialogInterface dialog, int whichButton) 
	        		{
	        			// Reloads with the current category filter so the deleted row disappears.
	        			mDBAdapter.deleteExpense(mDeleteExpenseId);
	        			fillData();
	        		}
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
	        	{
	        		public void onClick(DialogInterface dialog, int whichButton) 
	        		{
	        			/* User clicked Cancel */
	        		}
	        	})
	        	.create();
        		break;
        	}
        }
        return dialog;
    }
    
    private void fillData()
    {
    	// Get the expenses of the selected category from the database and fill the item list
        mExpenses.clear();
    	Expense expenses[] = mDBAdapter.getExpenses(mCategoryId);
    	for(int iCount = 0, length = expenses.length; iCount < length; iCount++)
    	{
    		mExpenses.add(expenses[iCount]);
    	}
        mExpenseAdapter.notifyDataSetChanged();        
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// Rebuilt on each return to this screen so categories and expenses changed in AddCategory
    	// or AddExpense appear, while mCategoryId keeps the filter.
    	PopulateSpinners();
    	fillData();  
    }

	/**
	 * Fills each expense_row with one expense's fields; its items list is the activity's
	 * mExpenses.
	 */
	private class ExpenseAdapter extends ArrayAdapter<Expense> 
	{
	    private ArrayList<Expense> items;
	    /**
	     * Shadows the activity's mContext and holds the context given to the constructor.
	     */
	    private Context mContext = null;
	 
	    public ExpenseAdapter(Context context, int textViewResourceId, ArrayList<Expense> items) 
	    {
	            super(context, textViewResourceId, items);
	            this.items = items;
	            mContext = context;
	    }
	 
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	            // Reuses a recycled row view when the ListView supplies one, and inflates
	            // expense_row only for new rows.
	            View v = convertView;
	            if (v == null)
	            {
	                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.expense_row, null);
	                
	                
	            }
	            Expense expense = items.get(position);
	            if (expense != null) 
	            {
                    TextView tvName = (TextView) v.findViewById(R.id.lblExpenseName);
                    TextView tvCategory = (TextView) v.findViewById(R.id.lblCategory);
                    TextView tvAccount = (TextView) v.findViewById(R.id.lblAccount);
                    TextView tvType = (TextView) v.findViewById(R.id.lblExpenseType);
                    TextView tvAmount = (TextView) v.findViewById(R.id.lblAmount);
                    TextView tvDate = (TextView) v.findViewById(R.id.lblDate);
	                if(tvName != null)
                    {
	                	tvName.setText(expense.getExpenseName());
                    }
                    if(tvCategory != null)
                    {
                    	// Concatenating with "" turns the returned value into a String before
                    	// setText.
                    	tvCategory.setText(""+expense.getCategoryName());
                    }
                    // isLite is fixed for the life of the activity, so a recycled row whose
                    // account row was hidden stays correct.
                    if(isLite)
                    {
                    	TableRow trAccountRow = (TableRow) v.findViewById(R.id.AccountRow);
                    	trAccountRow.setVisibility(View.GONE);
                    }
                    if(tvAccount != null)
                    {
                    	tvAccount.setText(""+expense.getAccountName());
                    }
                    if(tvType != null)
                    {
                    	tvType.setText(expense.getExpenseTypeName());
                    }
                    if(tvAmount != null)
                    {
                    	tvAmount.setText(GeneralFunctions.formatCurrency(expense.getAmount()));
                    }
                    if(tvDate != null)
                    {
                    	Calendar calendar = GregorianCalendar.getInstance();
                		long lngDate = expense.getDate();
                		// A stored date of 0 is shown as the current date, because getInstance
                		// starts at the present time.
                		if(lngDate != 0)
                		{
                			calendar.setTimeInMillis(lngDate);
                		}
                		Date date = new Date( calendar.getTimeInMillis() );                		
                		// Uses the device's short date format setting for this activity.
                		tvDate.setText(DateFormat.getDateFormat(ViewExpenses.this).format(date));                      	
                    }
	            }
	            return v;
	    }
	}
}
