/*
 * Shows a scrollable bar graph of spending data from the database. It has two levels: one bar per
 * category showing the amount remaining, and, after drilling in, one bar per expense of the chosen
 * category. The fields currentView and drillIndex hold the shared state. drillDown, unDrill,
 * refreshGraph, onResume and the back key change or read that state, then rebuild the bars through
 * GenerateBars. onCreate must run first, since it opens the adapter and builds the graph objects
 * that every later method uses. Menu items start other activities and pass the isLite flag on to
 * them.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class Graphs extends Activity {

	// Menu Options (Main Menu)
	private static final int VIEW_ABOUT = -1;
	private static final int VIEW_EXPENSES = -2;
	private static final int VIEW_HELP = -3;
	private static final int VIEW_OPTIONS = -10;
	private static final int ADD_EXPENSE = 4;
	private static final int ADD_CATEGORY = 5;

	// Context Menu Options
	private static final int DELETE_CATEGORY_EXPENSES = 10;
	private static final int DELETE_ALL_EXPENSES = 11;
	
	// Data Dialog Ids
	private static final int DELETE_ID = 0;
	private static final int EDIT_ID = 1;
	private static final int VIEW_ID = 3;
	
	// Confirmation Dialog Ids
	private static final int CONFIRM_DELETE_CATEGORY = 1;
	private static final int CONFIRM_DELETE_EXPENSE = 2;
	private static final int CONFIRM_DELETE_CATEGORY_EXPENSES = 3;
	private static final int CONFIRM_DELETE_ALL_EXPENSES = 4;
	
	// View Mode of any Object
	private static final int MODE_EDIT = 2;
	private static final int MODE_VIEW = 3;
	
	// Context Menu Ids
	private static final int EXPENSE_MENU = 4;
	private static final int CATEGORY_MENU = 5;

	/**
	 * Values of currentView; GenerateBars switches on the first two.
	 */
	private static final int CATEGORIES_VIEW = 0;
	private static final int CATEGORY_VIEW = 1;
	private static final int ACCOUNTS_VIEW = 2;
	private static final int ACCOUNT_VIEW = 3;
	
	/**
	 * MODULE_CATEGORIES is sent to the help screen as its "Module" extra.
	 */
	private static final int MODULE_CATEGORIES = 100;		// Categories View
	private static final int MODULE_EXPENSES = 102;			// Category Details View
	private static final int MODULE_ACCOUNTS = 101;			// Accounts View
	private static final int MODULE_ADD_ACCOUNT = 104;		// Add/Edit Account
	private static final int MODULE_ADD_CATEGORY = 103;		// Add/Edit Category
	private static final int MODULE_ADD_EXPENSE = 105;		// Add/Edit Expense
	
    public DBAdapter db=null; 
    public BarGraph _bg = null;
    public BarGraphView _bgv = null;
	public ScrollView mScrollView = null;

	private Context mContext = null;
	
	private boolean isLite = false;
	/**
	 * The graph starts at the category level; drillDown and unDrill switch between the two levels.
	 */
	private int currentView = CATEGORIES_VIEW;
	/**
	 * Position in the db.getCategories() array of the category being viewed at the expense level;
	 * unDrill also uses it to reselect that category's bar.
	 */
	private int drillIndex = 0;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        
	    Bundle bundle = getIntent().getExtras();
	    // With no extras the flag stays false. The flag is then forwarded to most of the screens
	    // this activity starts.
	    isLite = (bundle!=null)?bundle.getBoolean("isLite"):false;
	    
	    db = new DBAdapter(this);
		// The adapter stays open for the life of the activity because every rebuild of the bars
		// queries it; onDestroy closes it.
		db.open();		
		
		mScrollView = new ScrollView(this); // So we can get the entire page scrollable
		
		LinearLayout linearlayout = new LinearLayout(this);
		linearlayout.setOrientation(LinearLayout.VERTICAL);

		BarGraphView bgv = new BarGraphView(this, 300);
		// _bgv must be assigned before GenerateBars runs, because GenerateBars calls
		// _bgv.setContextId.
		_bgv = bgv;
         
       	BarGraph bg = new BarGraph();
        _bg = bg;

        // Generate Bars for category list
        bg.set_barHeight(25);
    	// Passing true restores whatever selection the empty graph reports once the category bars
    	// are added.
    	GenerateBars(bg, true);
        
        bgv.setBarGraph(bg);
        		
		CallBack callback = new CallBack(bgv, this);
		callback.setGraphActivity(this);
		bgv.setCallback(callback);

		linearlayout.addView(bgv);
		
		mScrollView.setFillViewport(true);
		mScrollView.addView(linearlayout);
		mScrollView.setBackgroundColor(Color.WHITE);
		setContentView(mScrollView);    
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, ADD_EXPENSE, 1, R.string.AddExpense).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, VIEW_HELP, 2, R.string.Help).setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, VIEW_OPTIONS, 2, R.string.Options).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Ids with no case here go to the default handling.
        switch (item.getItemId()) {
            case VIEW_EXPENSES:
            	viewExpenses();
            	return true;
            case VIEW_ABOUT:
            	viewAbout();
            	return true;
            case VIEW_HELP:
            	viewHelp();
            	return true;
            case VIEW_OPTIONS:
            	viewOptions();
            	return true;
            case ADD_EXPENSE:
            	addExpense();
            	return true;
            case ADD_CATEGORY:
            	addCategory();
            	return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    private void addExpense() {
		Intent iaeedit = new Intent(this, AddExpense.class);
		iaeedit.putExtra("Mode",1);
		iaeedit.putExtra("isLite", isLite);
		startActivity(iaeedit);
	}
   
	private void addCategory() {
		Intent iacedit = new Intent(this, AddCategory.class);
		iacedit.putExtra("Mode",1);
		iacedit.putExtra("isLite", isLite);
		startActivity(iacedit);
	}
    
    private void viewAbout() {
     	
		Intent iabout = new Intent(this, ViewAbout.class);
		iabout.putExtra("isLite", isLite);
		startActivity(iabout);		
		
	}


	private void viewHelp() {
		
		Intent ihelp = new Intent(this, ViewHelp.class);
		ihelp.putExtra("isLite", isLite);
		// Help always opens on the categories module, even when the graph is showing expenses.
		ihelp.putExtra("Module", MODULE_CATEGORIES);
		startActivity(ihelp);

	}
	
	
	private void viewOptions() {
		
		// Options is the only screen started here without the isLite extra.
		Intent ioptions = new Intent(this, Options.class);
		startActivity(ioptions);

	}	

    
    private void viewExpenses() {
       	
		Intent iexpenses = new Intent(this, ViewExpenses.class);
		iexpenses.putExtra("isLite", isLite);
		startActivity(iexpenses);		
		
	}

	/**
	 * Called while the category bars are shown. The selected bar index equals the category's
	 * position, because GenerateBars adds one bar per category in db.getCategories() order. That
	 * index is then used against the same array at the expense level.
	 */
	public void drillDown() {
		
		currentView = CATEGORY_VIEW;
		
		drillIndex = _bg.get_selectedIndex();
		
		GenerateBars(_bg, false);
		// Selection moves to the first expense bar.
		_bg.selectedIndex(0);
		// Hiding the view and showing it again makes it lay out and draw again with the new bars;
		// it then takes focus.
		_bgv.setVisibility(View.GONE);
		_bgv.setVisibility(View.VISIBLE);
		_bgv.requestFocus();		

	}

	/**
	 * Rebuilds the bars at the current level and selects the given index instead of keeping the
	 * old one.
	 */
	public void refreshGraph(int selectedIndex) {
		
		GenerateBars(_bg, false);
        _bg.selectedIndex(selectedIndex);
		_bgv.setVisibility(View.GONE);
		_bgv.setVisibility(View.VISIBLE);
		_bgv.requestFocus();		

	}
	
	/**
	 * Keeps the selection that was current before the rebuild.
	 */
	public void refreshGraph() {
		int i = _bg.get_selectedIndex();
		GenerateBars(_bg, false);
		_bg.selectedIndex(i);
		_bgv.setVisibility(View.GONE);
		_bgv.setVisibility(View.VISIBLE);
		_bgv.requestFocus();		

	}

	/**
	 * Returns to the category level and reselects the bar of the category that was drilled into.
	 */
	public void unDrill() {
		
		currentView = CATEGORIES_VIEW;
		
		GenerateBars(_bg, false);
		_bg.selectedIndex(drillIndex);
		_bgv.setVisibility(View.GONE);
		_bgv.setVisibility(View.VISIBLE);
		// Keep the index for the posted refresh, drillIndex is reset below
		final int previousIndex = drillIndex;
		// The posted runnable runs on the UI thread after the current event is handled. It
		// rebuilds the category bars once more and reselects the same index.
		mScrollView.post( new Runnable() {
			@Override
			public void run() {
				refreshGraph(previousIndex);
			}
	    });
		// The reset comes after the post, so the runnable depends only on its own copy.
		drillIndex = -1;
		
	}

	/*
	 *  Generate Bars based on current view (currentView)
	 *  There are 2 possible views: 1. Categories View, 2. Expenses View
	 */
    private void GenerateBars(BarGraph bg, boolean maintainSelection) {

    	// Read before the bars are cleared, so it can be put back when maintainSelection is true.
    	int selectedIndex = bg.get_selectedIndex();
    	
		bg.clearBars();
		
        // Categories are fetched at both levels; the expense level looks up its category in this
        // array by drillIndex.
        Category[] category = db.getCategories();
        db.getAccounts();
        
        switch ( currentView ) {
        case CATEGORIES_VIEW: {
        	
        	// The view gets context id 1 at the category level and 2 at the expense level.
        	_bgv.setContextId(1);
        	
        	bg.setTitle("Categories");
        	bg.setSubTitle("Amount Remaining");
            
        	float budget = 0;
        	float remaining = 0;
            float spent = 0;
            String bCurrent = "";
            String tmpCurrent = "";
            boolean isNegative = false;

            // Generate bars based on below logic:
            // 1. The label shows the ratio of amount remaining to budget for each category.
            // 2. If budget is zero, the ratio is shown as 0.00% to avoid a division by zero.
            // 3. If amount remaining for category is < 0, the bar is drawn with a value of 10.
        	for ( Category c : category )  {	

        		// Worked cases: budget 200 and remaining 50 give the label "(25.00%)" and a bar of
        		// 50. Budget 200 and remaining -30 give "(-15.00%)" and a bar of fixed height 10.
        		// Budget 0 gives "(0.00%)" and a bar equal to remaining.
        		remaining = c.getRemaining();
        		budget = c.getBudget();

        		isNegative = remaining < 0;

        		if ( budget == 0 ) {
        			spent = 0;
            		bCurrent = GeneralFunctions.formatCurrency(budget);
            		tmpCurrent = c.getCategoryName()+" ("+"0.00"+"%)";
            		bg.AddBar(bg.new Values(c.getCategoryId(), tmpCurrent, GeneralFunctions.formatCurrency(c.getRemaining()), remaining));
            	} else if ( !isNegative ) {
            		// The variable named spent holds the remaining share of the budget, in
            		// percent.
            		spent = (remaining / budget) * 100;
            		bCurrent = GeneralFunctions.formatCurrency(budget);
            		tmpCurrent = c.getCategoryName()+" ("+GeneralFunctions.toFixed(spent, 2)+"%)";
            		bg.AddBar(bg.new Values(c.getCategoryId(), tmpCurrent, GeneralFunctions.formatCurrency(c.getRemaining()), remaining));
            	} else {
            		spent = (remaining / budget) * 100;
            		bCurrent = GeneralFunctions.formatCurrency(budget);
            		tmpCurrent = c.getCategoryName()+" ("+GeneralFunctions.toFixed(spent, 2)+"%)";
            		bg.AddBar(bg.new Values(c.getCategoryId(), tmpCurrent, GeneralFunctions.formatCurrency(c.getRemaining()), 10));
            	}
        	}       
        	break;
        }
        case CATEGORY_VIEW: {
        	
        	_bgv.setContextId(2);
        	
        	Category c = category[drillIndex];
        			
        	bg.setTitle(c.getCategoryName() + " - " + getString(R.string.Expenses));
        	bg.setSubTitle("Amount Spent/Saved");
            
        	Expense[] expense = db.getExpenses(c.getCategoryId());

        	String bCurrent = "";
            String tmpCurrent = "";
            
            // Total amount spent in the category
            float remainder = c.getBudget() - c.getRemaining();

            // Generate bars based on below logic:
            // 1. The label shows the ratio of each expense to the total amount spent in the category.
        	for ( Expense e : expense )  {	

        		float spent = e.getAmount();
            	// An expense of 30 against the 150 total above is labelled "(20.00%)". Its bar
            	// height is the raw amount, 30.
            	bCurrent = GeneralFunctions.toFixed((spent / remainder) * 100, 2);
            	tmpCurrent = e.getExpenseName()+" ("+bCurrent+"%)";
            	bg.AddBar(bg.new Values(e.getExpenseId(), tmpCurrent, GeneralFunctions.formatCurrency(spent), spent));
        	}       
        	break;
        }
        }
        
        // Callers that pass false set the selection themselves after the rebuild.
        if ( maintainSelection )
        	bg.selectedIndex(selectedIndex);

    }
    
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean result = false;
    	
        // At the category level a back press returns false and is not passed to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	
        	if ( currentView == CATEGORY_VIEW ) {
        		unDrill();
        		result = true;
        	}
        	
        } else {
        	// All other keys go to the graph view, which reports whether it used them; the default
        	// handling is not called.
        	if (_bgv.HandleDispatchKeyEvent(event)) {
        		result = true;
        	}
        }
        
        return result;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	boolean result = false;

    	if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	
        	// The default handling closes the activity on release, but only when it saw the press:
        	// a press that went up a level in onKeyDown was never tracked.
        	result = super.onKeyUp(keyCode, event);
        	
        } else {
        	// Key releases are forwarded too, so the graph view sees both halves of each key
        	// press.
        	if (_bgv.HandleDispatchKeyEvent(event)) {
        		result = true;
        	}
        }
        
       	return result;
    }

    protected void onDestroy() {
    	super.onDestroy();
    	// The adapter opened in onCreate is closed with the screen.
    	if(db.isOpen())
    		db.close();
    }

    protected void onResume() {
    	super.onResume();
    	
    	// We need to refresh the graph to read any data changes made by other activities
    	GenerateBars(_bg, true);
		// Same hide-and-show step as the other refresh paths, so the rebuilt bars are drawn.
		_bgv.setVisibility(View.GONE);
		_bgv.setVisibility(View.VISIBLE);
		_bgv.requestFocus();
    }
}
