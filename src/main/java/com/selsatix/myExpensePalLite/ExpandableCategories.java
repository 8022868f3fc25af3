/*
 * Shows expense categories as an expandable list whose groups are categories with their remaining
 * balance and whose children are that category's expenses, all read through DBAdapter. The
 * activity opens the database in onCreate, builds the inner adapter, and on each onResume
 * recalculates categories, refreshes the remaining-total label and redraws the list. Long presses
 * go through onCreateContextMenu, which reads the id string in a row's view holder to pick a
 * category or expense menu and stores the target in fields. onContextItemSelected then opens
 * AddCategory or AddExpense, or stores an id and shows a confirmation dialog whose OK handler
 * deletes rows and refreshes the adapter. An options menu exports expenses to CSV and opens help,
 * options and the add-expense screen.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds selection state shared by the context-menu callbacks and the confirmation dialogs, so
 * building the menu, picking an item and clicking the dialog must happen in that order on the same
 * instance.
 */
public class ExpandableCategories extends Activity{
	 /**
	  * Option menu item ids handled by onMenuItemSelected; onCreateOptionsMenu adds EXPORT_CSV,
	  * ADD_EXPENSE, VIEW_HELP and VIEW_OPTIONS.
	  */
	 private static final int VIEW_OPTIONS = -10;
	 private static final int VIEW_HELP = -3;
	 private static final int VIEW_EXPENSES = -2;
	 private static final int VIEW_ABOUT = -1;
	 /**
	  * MODULE_CATEGORIES goes to ViewHelp as the "Module" extra.
	  */
	 private static final int MODULE_CATEGORIES = 100;
	 private static final int MODULE_ACCOUNTS = 101;
	 private static final int MODULE_EXPENSES = 102;
	 private static final int MODULE_ADD_CATEGORY = 103;
	 private static final int MODULE_ADD_ACCOUNT = 104;
	 private static final int MODULE_ADD_EXPENSE = 105;
	 /**
	  * Context menu item ids for the category menu, used alongside VIEW_ID, EDIT_ID and DELETE_ID.
	  */
	 private static final int DELETE_CATEGORY_EXPENSES = 10;
	 private static final int DELETE_ALL_EXPENSES = 11;
	 /**
	  * Compared against the parsed view tag in onCreateContextMenu: child rows carry EXPENSE_MENU
	  * as "4", the list itself carries "5" and group rows carry "2". Tags are never compared with
	  * menu item ids, so sharing 4 and 5 with ADD_EXPENSE and ADD_CATEGORY causes no clash.
	  */
	 private static final int EXPENSE_MENU = 4;
	 private static final int CATEGORY_MENU = 5;
	 private static final int ADD_EXPENSE = 4;
	 private static final int ADD_CATEGORY = 5;
	 /**
	  * EDIT_ID and DELETE_ID serve both the category and the expense menu; onContextItemSelected
	  * tells them apart by whether the item carries expandable-list menu info.
	  */
	 private static final int DELETE_ID = 0;	 
	 private static final int EDIT_ID = 1;	
	 private static final int VIEW_ID = 3;	
	 /**
	  * Dialog ids passed to showDialog and switched on in onCreateDialog.
	  */
	 private static final int CONFIRM_DELETE_CATEGORY = 1;
	 private static final int CONFIRM_DELETE_EXPENSE = 2;
	 private static final int CONFIRM_DELETE_CATEGORY_EXPENSES = 3;
	 private static final int CONFIRM_DELETE_ALL_EXPENSES = 4;
	 /**
	  * Values of the "Mode" extra for AddCategory and AddExpense; the add buttons and add menu
	  * items pass 1 for a new record.
	  */
	 private static final int MODE_EDIT = 2;
	 private static final int MODE_VIEW = 3;
	 private static final int EXPORT_CSV = 200;
	 //Database Usage..
	 public DBAdapter mDBAdapter = null; 
	 Context mContext = null;
	 SharedPreferences mPreferences = null; 
	 /**
	  * Read from the launching intent's "isLite" extra and forwarded to the add, help, about and
	  * expenses screens.
	  */
	 private boolean isLite = false;
	 /**
	  * Set when an expense menu is built, so the next call to onCreateContextMenu that takes the
	  * category branch adds nothing and only clears it.
	  */
	 private Boolean mIsExpenseMenu = false;
	 DateFormat mDF;
	 ExpandableListView mELV = null;
	 MyExpandableListAdapter mAdapter;
	 /**
	  * Ids captured when a delete item is picked and read later by the matching confirmation
	  * dialog's OK handler.
	  */
	 private int mDeleteCategoryId = 0;
	 private int mDeleteExpensesCategoryId = 0;
	 private int mDeleteExpenseId = 0;
	 /**
	  * Expense loaded when its row's context menu is built; onContextItemSelected uses it when the
	  * picked item carries no expandable-list menu info.
	  */
	 private Expense mTargetExpense = null;
	 /**
	  * Label for the summed remaining amount, handed to the adapter, which rewrites it in
	  * updateCategories.
	  */
	 public TextView mAmountRemaining = null;
	 
	 /** Called when the activity is first created. */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.expandablecategories);
		 mContext = this;
		 // Locale date format used by the adapter for each child row's date.
		 mDF = android.text.format.DateFormat.getDateFormat(this);
		 mPreferences = this.getSharedPreferences(Global.PREF_FILE_NAME, MODE_PRIVATE);
		 Bundle extras = getIntent().getExtras();
		 // Missing extras leave the flag false.
		 isLite = (extras != null) ? extras.getBoolean("isLite") : false;
		 Button btnAddExpense = (Button) findViewById(R.id.btnAddExpense);
		 Button btnAddCategory = (Button) findViewById(R.id.btnAddCategory);
		 btnAddExpense.setOnClickListener(new View.OnClickListener() {        	
	        	public void onClick(View v) {
	        		Intent i = new Intent(mContext, AddExpense.class);
	        		i.putExtra("Mode", 1);
	        		i.putExtra("isLite", isLite);
	        		startActivity(i);
	        	}
        	});
		 btnAddCategory.setOnClickListener(new View.OnClickListener() {        	
	        	public void onClick(View v) {
	        		Intent i = new Intent(mContext, AddCategory.class);
	        		i.putExtra("Mode", 1);
	        		i.putExtra("isLite", isLite);
	        		startActivity(i);
	        	}
	     });
		 //init DB connection
	     mDBAdapter = new DBAdapter(mContext);
	     // Must be open before checkWarning runs and before the adapter is built, because the
	     // adapter's groups field queries categories at construction.
	     mDBAdapter.open();
	     //Set the background
	     RelativeLayout rl = (RelativeLayout)findViewById(R.id.root);
	     rl.setBackgroundResource(R.drawable.transparent);
	     mELV = (ExpandableListView) findViewById(R.id.lstExpandingCategories);
	     mAmountRemaining = (TextView) findViewById(R.id.lblRemaining);
	     // checkWarning also calls checkTotalsRow, so with no categories the totals row ends
	     // hidden despite this call.
	     checkTotalsRow(false);
	     checkWarning();
	     mAdapter = new MyExpandableListAdapter();
	     // Without this label, updateCategories computes the total but has nowhere to write it.
	     mAdapter.setTextView(mAmountRemaining);
	     mELV.setAdapter(mAdapter);
	     //Tag identifies the list for the category context menu
	     mELV.setTag("5");
	     mELV.setBackgroundResource(R.drawable.transparent);
	     // Registers the list so long presses on it reach onCreateContextMenu with the "5" tag;
	     // child rows register themselves in getChildView.
	     registerForContextMenu(mELV);
	 }    
	 
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // Guarded so a connection that is already closed is not closed again.
		 if(mDBAdapter.isOpen()){
			 mDBAdapter.close();
		 }
	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu){
		 super.onCreateOptionsMenu(menu);
		 menu.add(0, EXPORT_CSV, 0, R.string.ExportCSV).setIcon(R.drawable.exportcsv);
		 menu.add(0, ADD_EXPENSE, 1, R.string.AddExpense).setIcon(android.R.drawable.ic_menu_add);
		 menu.add(0, VIEW_HELP, 2, R.string.Help).setIcon(android.R.drawable.ic_menu_help);
		 menu.add(0, VIEW_OPTIONS, 2, R.string.Options).setIcon(android.R.drawable.ic_menu_preferences);
		 return true;
	 }
	 
	 /**
	  * Each handled id starts its screen or the export dialog and returns true; any other id goes
	  * to the superclass.
	  */
	 public boolean onMenuItemSelected(int featureId, MenuItem item){
		 switch (item.getItemId()) {
		 	case EXPORT_CSV:
		 		return ExportBuilder();
	        case VIEW_ABOUT:
	        	Intent vAbout = new Intent(ExpandableCategories.this, ViewAbout.class);
	        	vAbout.putExtra("isLite", isLite);
	     		startActivity(vAbout);
	     		return true;
	        case VIEW_EXPENSES:
	        	Intent vExpenses = new Intent(ExpandableCategories.this, ViewExpenses.class);
	        	vExpenses.putExtra("isLite", isLite);
	     		startActivity(vExpenses); 
	     		return true;
	        case VIEW_HELP:
	        	Intent vHelp = new Intent(ExpandableCategories.this, ViewHelp.class);
	        	vHelp.putExtra("isLite", isLite);
	        	vHelp.putExtra("Module", MODULE_CATEGORIES);
	     		startActivity(vHelp);
	     		return true;
	        case VIEW_OPTIONS:
	        	Intent vOptions = new Intent(ExpandableCategories.this, Options.class);
	        	startActivity(vOptions);
	        	return true;
	        case ADD_EXPENSE:
	        	Intent vAddExpense = new Intent(ExpandableCategories.this, AddExpense.class);
	        	vAddExpense.putExtra("Mode", 1);
	        	vAddExpense.putExtra("isLite", isLite);
	     		startActivity(vAddExpense);
	     		return true;
	        case ADD_CATEGORY:
	        	Intent vAddCategory = new Intent(ExpandableCategories.this, AddCategory.class);
	        	vAddCategory.putExtra("Mode", 1);
	        	vAddCategory.putExtra("isLite", isLite);
	     		startActivity(vAddCategory);
	     		return true;
	     	}
		 	return super.onMenuItemSelected(featureId, item);
	 }
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	    
		 super.onCreateContextMenu(menu, v, menuInfo);
		 ChildViewHolder cTag = null;
		 String sTag = "";
		 //Work out which menu to build from the view holder's id, falling back to a plain string tag
		 try{
			 // A failed cast here means the tag is not a group holder, so the child holder is
			 // tried next; if both fail sTag stays empty.
			 GroupViewHolder gTag = (GroupViewHolder) v.getTag();
			 sTag = gTag.id;
		 }catch(Exception e){try{
			 cTag = (ChildViewHolder) v.getTag();
			 sTag = cTag.id;
		 }catch(Exception ex){}}
		 String tag = "";
		 // An empty id means the view is the list itself, whose tag is the plain string "5".
		 if(sTag.equals("")){
			 tag = (String) v.getTag();
		 }else{
			 tag = sTag.toString();
		 }	     
		 // A child row yields "4" and builds the expense menu; a group row's "2" and the list's
		 // "5" both take the default branch.
		 switch(Integer.parseInt(tag)){  		
		 	case EXPENSE_MENU: //Detailed view..	        	 
		 		//Build the context menu
		 		mIsExpenseMenu = true;
		 		menu.setHeaderTitle(R.string.ViewExpensesMenuTitle);	     
		 		menu.add(0, EDIT_ID, 0, R.string.EditExpense);
		 		menu.add(0, DELETE_ID, 1, R.string.DeleteExpense);
		 		// Only child holders carry "4", so cTag is set whenever this branch runs; the id
		 		// it holds is refreshed on each bind, so a recycled row loads the expense it now
		 		// shows.
		 		mTargetExpense = mDBAdapter.getExpense(cTag.expenseid);
		 		break;
		 	default: //Parent view..
		 		// After an expense menu, the following category-branch call is consumed here so
		 		// category items are not added on top.
		 		if(mIsExpenseMenu == true){
		 			mIsExpenseMenu = false;//reset
		 		}else{ 
		 			//Build context menu
		 			menu.setHeaderTitle(R.string.ViewCategoriesMenuTitle);
		 			menu.add(0, VIEW_ID, 0, R.string.ViewCategory);             
		 			menu.add(0, EDIT_ID, 1, R.string.EditCategory); 
		 			menu.add(0, DELETE_ID, 2, R.string.DeleteCategory);    
		 			menu.add(0, DELETE_CATEGORY_EXPENSES, 3, R.string.DeleteCategoryExpenses);    
		 			menu.add(0, DELETE_ALL_EXPENSES, 4, R.string.DeleteAllExpenses);
		 		}
		 }
	 }
	 
	 /**
	  * Shows a dialog asking for a file name and exports on OK; it returns true so the menu event
	  * counts as handled.
	  */
	 public boolean ExportBuilder() {
		 final View textEntryView = LayoutInflater.from(this).inflate(R.layout.exportcsv, null);
		 AlertDialog ad = new AlertDialog.Builder(this)
         .setIcon(R.drawable.alert_dialog_icon)
         .setTitle(R.string.ExportCSV)
         .setView(textEntryView)
         .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 EditText fileName = (EditText) textEntryView.findViewById(R.id.txtExportFileName);
            	 String strFileName = fileName.getText().toString();
            	 // An empty name closes the dialog with no export and no message.
            	 if(strFileName != null && !strFileName.equals("")){
            		 // Passes -1 with the flags true and false to getExpenses, and FileUtils
            		 // reports whether the export succeeded.
            		 Expense[] expenses = mDBAdapter.getExpenses(-1, true, false);
            		 Boolean exportSuccess = FileUtils.exportExpenses(expenses, strFileName);
            		 String message;
            		 if(exportSuccess){
            			 message = strFileName + ".csv has been exported to your sdcard";
            		 }else{
            			 message = "Unable to export " + strFileName + ".csv please make sure your sdcard is not full or unmounted.";
            		 }
            		 Toast t = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
             		 t.show();
            	 }
             }
         })
         .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 
             }
         })
         .create();
		 ad.getContext().setTheme(R.style.CarbonGrayTheme_Dialog_Alert);
		 ad.show();   
		 return true;
	 }
	 	       
	 
	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	    	ExpandableListView.ExpandableListContextMenuInfo info =
	    		(ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	    	Intent i;
	    	// Category menu items arrive with ExpandableListContextMenuInfo; when it is null the
	    	// item is handled as an expense item against mTargetExpense.
	    	if(info != null){
		    	switch (item.getItemId()) {
		    	case VIEW_ID:
					i = new Intent(mContext, AddCategory.class);
					// getPackedPositionGroup gives -1 for a packed position that names no group,
					// and the category lookup is skipped then.
					long groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
					if(groupPos != -1){
						// Groups are looked up by position, so this relies on the adapter's groups
						// matching what the list shows.
						i.putExtra("CategoryId", mAdapter.groups[(int)groupPos].getCategoryId());
						i.putExtra("Mode", MODE_VIEW);
						startActivity(i);
					}
					return true;  
		        case EDIT_ID:
		        	i = new Intent(mContext, AddCategory.class);
		        	groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		        	if(groupPos != -1){
		        		i.putExtra("CategoryId", mAdapter.groups[(int)groupPos].getCategoryId());
		        		i.putExtra("Mode", MODE_EDIT);
		        		startActivity(i);
		        	}
		            return true;   	            
		        case DELETE_ID:
		        	groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		        	if(groupPos != -1){
		        		// Only the id is stored here; the delete itself runs in the dialog's OK
		        		// handler.
		        		mDeleteCategoryId = mAdapter.groups[(int)groupPos].getCategoryId();
		        		showDialog(CONFIRM_DELETE_CATEGORY);
		        	}
		            return true;
		        case DELETE_CATEGORY_EXPENSES:
		        	groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		        	if(groupPos != -1){
		        		mDeleteExpensesCategoryId = mAdapter.groups[(int)groupPos].getCategoryId();
		        		showDialog(CONFIRM_DELETE_CATEGORY_EXPENSES);
		        	}
		            return true; 	            
		        case DELETE_ALL_EXPENSES:
		        	groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		        	if(groupPos != -1){
		        		mDeleteExpensesCategoryId = mAdapter.groups[(int)groupPos].getCategoryId();
		        		showDialog(CONFIRM_DELETE_ALL_EXPENSES);
		        	}
		            return true;   	            
		        default:
		        	return super.onContextItemSelected(item);
	    	}
	    }else if(mTargetExpense != null){
	    	switch (item.getItemId()) {
	    		case DELETE_ID:	        	
	        		mDeleteExpenseId = mTargetExpense.getExpenseId();
	        		showDialog(CONFIRM_DELETE_EXPENSE);
	        		return true;	        	
	        	case EDIT_ID: //Open the target expense for editing
	        		i = new Intent(mContext, AddExpense.class);
	        		i.putExtra("ExpenseId", mTargetExpense.getExpenseId());
	        		i.putExtra("Mode", MODE_EDIT);
	        		startActivity(i);
	        		return true;
	        	default:
	        		return super.onContextItemSelected(item);	        	
	    	}
	    }
		// Reached when there is neither menu info nor a target expense; the item is still reported
		// as handled.
		return true;
	}
	 
	  /**
	   * Activity keeps the dialog built for each id and shows it again later, so the handlers read
	   * the stored id fields at click time instead of capturing values when built.
	   */
	  protected Dialog onCreateDialog(int id) {
	        Dialog dialog;
	        AlertDialog ad;
	        switch(id) {
		        case CONFIRM_DELETE_CATEGORY:
		            ad = new AlertDialog.Builder(this)
		                .setIcon(R.drawable.alert_dialog_icon)
		                .setTitle(R.string.ConfirmDeleteCategory)
		                .setMessage(R.string.ConfirmDeleteCategoryMessage)
		                .setPositiveButton(R.string.DeleteCategory, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	// Deleting a category can leave none, so checkWarning swaps in the
		                    	// warning first; updateCategories then reloads groups and the
		                    	// total before the redraw.
		                    	mDBAdapter.deleteCategory(mDeleteCategoryId);
		                    	checkWarning();
		                    	mAdapter.updateCategories();
		                    	mAdapter.notifyDataSetChanged();
		                    }
		                })
		                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	
		                    }
		                })
		               .create();
		            return ad;
		            
		       case CONFIRM_DELETE_EXPENSE:
		            ad = new AlertDialog.Builder(this)
		                .setIcon(R.drawable.alert_dialog_icon)
		                .setTitle(R.string.ConfirmDeleteExpense)
		                .setMessage(R.string.ConfirmDeleteExpenseMessage)
		                .setPositiveButton(R.string.DeleteExpense, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	// Reloading before notifyDataSetChanged makes the list redraw from
		                    	// fresh groups and totals.
		                    	mDBAdapter.deleteExpense(mDeleteExpenseId);
		                    	mAdapter.updateCategories();
			               		mAdapter.notifyDataSetChanged();
		                    }
		                })
		                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                        
		                    }
		                })
		               .create();
		            return ad;
		            
		       case CONFIRM_DELETE_CATEGORY_EXPENSES:
		            ad = new AlertDialog.Builder(this)
		                .setIcon(R.drawable.alert_dialog_icon)
		                .setTitle(R.string.ConfirmDeleteExpenses)
		                .setMessage(R.string.ConfirmDeleteCategoryExpensesMessage)
		                .setPositiveButton(R.string.DeleteExpenses, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	mDBAdapter.deleteCategoryExpenses(mDeleteExpensesCategoryId);
		                    	mAdapter.updateCategories();
			               		mAdapter.notifyDataSetChanged();
		                    }
		                })
		                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                        
		                    }
		                })
		               .create();
		            return ad;
		            
		       case CONFIRM_DELETE_ALL_EXPENSES:
	            ad = new AlertDialog.Builder(this)
	                .setIcon(R.drawable.alert_dialog_icon)
	                .setTitle(R.string.ConfirmDeleteExpenses)
	                .setMessage(R.string.ConfirmDeleteAllExpensesMessage)
	                .setPositiveButton(R.string.DeleteExpenses, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	mDBAdapter.deleteAllExpenses();
	                    	mAdapter.updateCategories();
		               		mAdapter.notifyDataSetChanged();
	                    }
	                })
	                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        
	                    }
	                })
	               .create();
	            return ad;
	            
		       default:
		            // Unknown ids return null, which Activity treats as no dialog for that id.
		            dialog = null;
	        }
	        return dialog;
	    }

    // Cache of the child row views; the id tells the context menu which menu to build
    static class ChildViewHolder {
    	/**
    	 * String form of EXPENSE_MENU, parsed by onCreateContextMenu.
    	 */
    	String id;
    	/**
    	 * Rewritten on every bind so a recycled row's menu targets the expense it now shows.
    	 */
    	int expenseid;
    	Date date;
    	Calendar calendar;
        TextView tvName;
        TextView tvMemo;
        TextView tvDate;
        TextView tvAmount;
        TextView tvType;
    }

    // Cache of the group row views; the id tells the context menu which menu to build
    static class GroupViewHolder {
    	/**
    	 * Always "2", which takes the category branch of the context menu.
    	 */
    	String id;
        TextView tvName;
        TextView tvBalance;	                                	
    }
    
    /**
     * Serves categories as groups and each category's expenses as children, both straight from
     * DBAdapter; groups is a snapshot replaced only by updateCategories.
     */
    public class MyExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Initialised at construction, so the database must already be open when the adapter is
         * created.
         */
        public Category[] groups = mDBAdapter.getCategories();
        private TextView tvAmountRemaining = null;
        
        public void setTextView(TextView tv){
        	// A null view is ignored, keeping any label set earlier.
        	if(tv != null){
        		tvAmountRemaining = tv;
        	}        	
        }
        
        /**
         * Recalculates category totals in the database, reloads groups and sums their remaining
         * amounts; remaining values 50, -20 and 5.5 give 35.5, written to the label as currency.
         */
        public void updateCategories(){
	        mDBAdapter.calculateCategories();
	        groups =  mDBAdapter.getCategories();
	        int numGroups = groups.length;
			float amountRemaining = 0;
			for (int iCategory = 0; iCategory < numGroups; iCategory++){
				Category category = groups[iCategory];
				float catRemaining = category.getRemaining();				
				amountRemaining += catRemaining;
			}	
			if(tvAmountRemaining != null){
				tvAmountRemaining.setText(GeneralFunctions.formatCurrency(amountRemaining));
			}					
        }
        // Return the expense at the given position, sorted by the user's preference
        public Object getChild(int groupPosition, int childPosition) {
            Category category = (Category) getGroup(groupPosition);
            Expense[] expenses;
            // An unset preference gives "" and so the unsorted query.
            String sortOrder = mPreferences.getString("expenseSort","");
			if(sortOrder.equals("By Date Descending")){
				expenses =  mDBAdapter.getExpenses(category.getCategoryId(), true, true);
			}else if(sortOrder.equals("By Date Ascending")){
				expenses =  mDBAdapter.getExpenses(category.getCategoryId(), true, false);
			}else{
				expenses =  mDBAdapter.getExpenses(category.getCategoryId());
			}	        
            // A fresh database query runs for every child fetched.
            return expenses[childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are positions within the group, not expense ids.
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
        	Category category = (Category) getGroup(groupPosition);
            // Counts with the unsorted query.
            Expense[] expenses =  mDBAdapter.getExpenses(category.getCategoryId());
        	return expenses.length;
        }

        /**
         * Inflates a text view from genericview and gives it the stateful colour list with left,
         * vertically centred gravity.
         */
        public TextView getGenericView() {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.genericview, null);      
            TextView textView = (TextView) v.findViewById(R.id.tvGeneric);
            textView.setTextColor(mContext.getResources().getColorStateList(R.color.stateful_colors));
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            return textView;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        	// Fetched before the view so a new row's holder can record the expense id.
        	Expense expense = (Expense) getChild(groupPosition, childPosition);
            View v = convertView;
            ChildViewHolder cvh; // view lookup cache
            
            if(v == null){
            	LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	v = vi.inflate(R.layout.expandable_expense_row, null);
            	cvh = new ChildViewHolder();
            	// This tag makes a long press on the row build the expense menu.
            	cvh.id = EXPENSE_MENU+"";
            	cvh.expenseid = expense.getExpenseId();
            	cvh.tvName = (TextView) v.findViewById(R.id.lblExpenseName);
            	cvh.tvMemo = (TextView) v.findViewById(R.id.Memo);
            	cvh.tvDate = (TextView) v.findViewById(R.id.lblDate);
             	cvh.tvAmount = (TextView) v.findViewById(R.id.lblAmount);
             	cvh.tvType = (TextView) v.findViewById(R.id.lblExpenseType);
             	// The calendar and date are created once per row and reused on every bind.
             	cvh.calendar =  GregorianCalendar.getInstance();
	    		cvh.date = new Date(cvh.calendar.getTimeInMillis());
             	v.setTag(cvh);
            }else{
            	cvh = (ChildViewHolder) v.getTag(); 
            	cvh.expenseid = expense.getExpenseId();  
            }
            if (expense != null) {
                if (cvh.tvMemo != null) {
                    String memo = expense.getMemo();
                    // getMemo must not return null here, since equals is called on it; an empty
                    // memo shows the NA string.
                    if(memo.equals("")){
                    	memo = mContext.getString(R.string.NA);
                    }
                    cvh.tvMemo.setText(memo);
                    
                }
                if (cvh.tvName != null) {
                    cvh.tvName.setText(expense.getExpenseName());
                }
                if (cvh.tvType != null) {
                    cvh.tvType.setText(expense.getExpenseTypeName());
                    
                }
                if (cvh.tvAmount != null) {
                    cvh.tvAmount.setText(GeneralFunctions.formatCurrency(expense.getAmount()));                      
                }
                if (cvh.tvDate != null) {
                 	long lngDate = expense.getDate();
	        		// A zero date is treated as unset and shows the current date, on a new row and
	        		// on a recycled one.
	        		if(lngDate != 0){
	        			cvh.calendar.setTimeInMillis(lngDate);
	        			cvh.date.setTime(lngDate);
	        		}else{
	        			cvh.date.setTime(System.currentTimeMillis());
	        		}                	
                    cvh.tvDate.setText(mDF.format(cvh.date));                    
                }
            }
            // Each row registers itself so its long press reaches onCreateContextMenu with the row
            // as the view and its holder as the tag.
            registerForContextMenu(v);
            return v;
        }

        public Object getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        public int getGroupCount() {
            return groups.length;
        }

        public long getGroupId(int groupPosition) {
            return ((Category) getGroup(groupPosition)).getCategoryId();
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Category category = (Category) getGroup(groupPosition);
            View v = convertView;
            GroupViewHolder gvh; // view lookup cache
            
            if(v == null){
            	LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	v = vi.inflate(R.layout.expandable_category_row, null);
            	gvh = new GroupViewHolder();
            	gvh.tvName = (TextView) v.findViewById(R.id.lblCategoryName);
            	// Looked up inside the row, so it is the row's own label even though the
            	// activity's total label uses the same id.
            	gvh.tvBalance = (TextView) v.findViewById(R.id.lblRemaining);
            	// The "2" id sends long presses on group rows to the category menu.
            	gvh.id = "2";
            	v.setTag(gvh);
            }else{
            	gvh = (GroupViewHolder) v.getTag();   
            }
            if (category != null) {
                if (gvh.tvName != null) {
                    gvh.tvName.setText(category.getCategoryName());
                }
                if (gvh.tvBalance != null) {
                    gvh.tvBalance.setText(GeneralFunctions.formatCurrency(category.getRemaining()));                      
                }
            }
            return v;
        }

        /**
         * Group ids are category ids, so expanded groups follow their categories across refreshes.
         */
        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }		
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on return from the add, edit and options screens, so visibility, groups and the
		// total reflect changes made there.
		checkWarning();
		mAdapter.updateCategories();
		mAdapter.notifyDataSetChanged();
	}	

	public void checkTotalsRow(boolean hide){
		// The row shows only when the preference is not "No" and hide is false; a missing
		// preference defaults to "No" and hides it.
		String includeTotals = mPreferences.getString("totalsRow", "No");
		TableLayout tl = (TableLayout)findViewById(R.id.TotalsRow);	
		if(!"No".equals(includeTotals) && !hide)
		{
			tl.setVisibility(android.view.View.VISIBLE);				
		}
		else
		{
			tl.setVisibility(android.view.View.GONE);
		}
	}
	
	public void checkWarning(){
		// Counts categories straight from the database rather than the adapter's groups, so the
		// result holds even before updateCategories has run.
		Category[] categories =  mDBAdapter.getCategories();
		TableRow trHeader = (TableRow) findViewById(R.id.trHeader);
		TextView CW = (TextView) findViewById(R.id.trCategoryWarning);
		ExpandableListView ELV =  (ExpandableListView) findViewById(R.id.lstExpandingCategories);
		// With no categories the list, header and totals are hidden and the warning is shown.
		if(categories.length < 1){
			ELV.setVisibility(View.GONE);
			CW.setVisibility(View.VISIBLE);
			trHeader.setVisibility(View.GONE);
			checkTotalsRow(true);
		}else{
			ELV.setVisibility(View.VISIBLE);
			CW.setVisibility(View.GONE);
			trHeader.setVisibility(View.VISIBLE);
			checkTotalsRow(false);
		}
	}	
}
