/*
 * Shows each account from DBAdapter as an expandable group whose children are that account's
 * expenses, with a label for the total amount remaining across all accounts. The buttons and the
 * options menu start the add, help and options screens, and pass the isLite flag where it is used.
 * A long-press builds either an expense menu or an account menu, chosen by the tag of the pressed
 * view. onContextItemSelected then either opens an edit or view screen, or stores a target id and
 * shows a confirm dialog. Each confirmed delete, and every onResume, re-checks whether any
 * accounts exist, reloads the adapter's accounts and redraws the list. All of these parts share
 * the one DBAdapter, which is opened in onCreate and closed in onDestroy.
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
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExpandableAccounts extends Activity {
	/**
	 * Opened in onCreate before checkWarning and the adapter constructor run, because both of them
	 * query it. The adapter, the dialogs and checkWarning all read through this one instance.
	 */
	DBAdapter mDBAdapter = null;
	Context mContext = null;
	SharedPreferences mPreferences = null;
	private boolean isLite = false;
	/**
	 * Set to true when an expense menu is built. The next menu build that is not for an expense
	 * only clears it and adds no account items.
	 */
	private Boolean mIsExpenseMenu = false;
    ExpandableListView mELV = null;
    MyExpandableListAdapter mAdapter;
    /**
     * These ids are stored by onContextItemSelected and read by the dialog buttons when clicked.
     * Dialogs built once by onCreateDialog still act on the latest selection because they read
     * these fields at click time, not at build time.
     */
    private int mDeleteAccountId = 0;
    private int mDeleteExpensesAccountId = 0;
    private int mDeleteExpenseId = 0;
	DateFormat mDF;
	/**
	 * The expense under the last long-pressed child row, loaded in onCreateContextMenu and used
	 * when the selected item carries no list menu info.
	 */
	private Expense mTargetExpense = null;
	/**
	 * Receives the formatted total remaining each time updateAccounts runs.
	 */
	public TextView mAmountRemaining = null;
	
    /**
     * ADD_EXPENSE and EXPENSE_MENU share the value 4, and ADD_ACCOUNT and ACCOUNT_MENU share 5.
     * EXPENSE_MENU and ACCOUNT_MENU are only compared with parsed view tags, never with menu item
     * ids.
     */
    private static final int ADD_ACCOUNT = Menu.NONE + 5;
    private static final int ADD_EXPENSE = Menu.NONE + 4;
    private static final int DELETE_ID = Menu.NONE;
    private static final int DELETE_ACCOUNT_EXPENSES = Menu.NONE + 10;
    private static final int DELETE_ALL_EXPENSES = Menu.NONE + 11;
    private static final int EDIT_ID = Menu.NONE + 1;
	private static final int VIEW_ID = Menu.NONE + 3;
	private static final int VIEW_EXPENSES = Menu.NONE -2;
	private static final int VIEW_HELP = Menu.NONE -3;
	private static final int VIEW_OPTIONS = Menu.NONE -10;
	private static final int VIEW_ABOUT = Menu.NONE -1;
	private static final int EXPENSE_MENU = Menu.NONE + 4;
	private static final int ACCOUNT_MENU = Menu.NONE + 5;
	/**
	 * MODULE_ACCOUNTS is the value sent to ViewHelp under the "Module" extra.
	 */
	private static final int MODULE_CATEGORIES = 100;
	private static final int MODULE_ACCOUNTS = 101;
	private static final int MODULE_EXPENSES = 102;
	private static final int MODULE_ADD_CATEGORY = 103;
	private static final int MODULE_ADD_ACCOUNT = 104;
	private static final int MODULE_ADD_EXPENSE = 105;	
	/**
	 * Values for the "Mode" extra when editing or viewing a record; new records are started with
	 * the literal 1.
	 */
	private static final int MODE_VIEW = 3;
	private static final int MODE_EDIT = 2;
	
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int CONFIRM_DELETE_ACCOUNT = 1;
	private static final int CONFIRM_DELETE_EXPENSE = 2;
	private static final int CONFIRM_DELETE_ACCOUNT_EXPENSES = 3;
	private static final int CONFIRM_DELETE_ALL_EXPENSES = 4;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated layout picks up its
        // attributes.
        setTheme(R.style.CarbonGrayTheme);
        setContentView(R.layout.expandableaccounts);

    	// isLite stays false when the intent has no extras, and is forwarded to the screens
    	// started from here.
    	Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		isLite = extras.getBoolean("isLite");
    	}	       
     
        mContext = this;
        mDF = android.text.format.DateFormat.getDateFormat(this);
        mPreferences = getSharedPreferences(Global.PREF_FILE_NAME, MODE_PRIVATE);
        
        Button btnAddExpense = (Button)findViewById(R.id.btnAddExpense);
        Button btnAddAccount = (Button)findViewById(R.id.btnAddAccount);

        // Both buttons start their add screens in Mode 1, the same as the matching options-menu
        // items.
        btnAddExpense.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent i = new Intent(mContext, AddExpense.class);
				 i.putExtra("Mode", 1);
				 i.putExtra("isLite", isLite);
				 startActivity(i);
			}        	
        });

        btnAddAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent i = new Intent(mContext, AddAccount.class);
				 i.putExtra("Mode", 1);
				 i.putExtra("isLite", isLite);
				 startActivity(i);
			}        	
        });

        mDBAdapter = new DBAdapter(mContext);
        mDBAdapter.open();
        
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.root);
        rl.setBackgroundResource(R.drawable.transparent);
		      	
		mELV = (ExpandableListView)findViewById(R.id.lstExpandingAccounts);
		mAmountRemaining = (TextView)findViewById(R.id.lblRemaining);
	    // The totals row is first shown or hidden by preference, then checkWarning may hide it
	    // again if there are no accounts.
	    checkTotalsRow(false);
	   	checkWarning();
        // ListView setup
	    mAdapter = new MyExpandableListAdapter();
	    // The label is handed over before the adapter is first used. The constructor does not call
	    // updateAccounts, so the total is first written in onResume, which follows onCreate.
	    mAdapter.setTextView(mAmountRemaining);
		mELV.setAdapter(mAdapter);
		// The tag "5" parses to ACCOUNT_MENU in onCreateContextMenu, which is not EXPENSE_MENU, so
		// a long-press reaching the list itself builds the account menu.
		mELV.setTag("5");
		mELV.setBackgroundResource(R.drawable.transparent);
		registerForContextMenu(mELV);
    }
    
    @Override
    protected void onDestroy() {
       super.onDestroy();
       
       // The close is guarded by isOpen so the adapter is only closed while it is still open.
       if (mDBAdapter.isOpen()) {
    	   mDBAdapter.close();
       }          
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        (menu.add(Menu.NONE, ADD_ACCOUNT, Menu.NONE, R.string.AddAccount)).setIcon(android.R.drawable.ic_menu_add);
        (menu.add(Menu.NONE, ADD_EXPENSE, Menu.NONE + 1, R.string.AddExpense)).setIcon(android.R.drawable.ic_menu_add);
        
        (menu.add(Menu.NONE, VIEW_HELP, Menu.NONE + 2, R.string.Help)).setIcon(android.R.drawable.ic_menu_help);
        (menu.add(Menu.NONE, VIEW_OPTIONS, Menu.NONE+2, R.string.Options)).setIcon(android.R.drawable.ic_menu_preferences);
        
        return true;	    
    }
	
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	boolean result = true;
        Intent i;
    	
    	// Each known id starts its screen and returns true, and any other id is passed to the
    	// superclass.
    	switch (item.getItemId()) {
    	case ADD_ACCOUNT:
   		 i = new Intent(this, AddAccount.class);
   		 i.putExtra("Mode", 1);
   		 i.putExtra("isLite", isLite);
   		 startActivity(i);
   		 return true;
    	case ADD_EXPENSE:
   		 i = new Intent(this, AddExpense.class);
   		 i.putExtra("Mode", 1);
   		 i.putExtra("isLite", isLite);
   		 startActivity(i);
   		 return true;
    	case VIEW_OPTIONS:
  		 i = new Intent(this, Options.class);
   		 startActivity(i);
   		 return true;
       	case VIEW_HELP:
      		 i = new Intent(this, ViewHelp.class);
       		 i.putExtra("isLite", isLite);
       		 // Help opens on the accounts module.
       		 i.putExtra("Module", MODULE_ACCOUNTS);
       		 startActivity(i);
       		 return true;  
       	case VIEW_EXPENSES:
   			 i = new Intent(this, ViewExpenses.class);
   			 i.putExtra("isLite", isLite);
   			 startActivity(i);
   			 return true;
    	case VIEW_ABOUT:
   			 i = new Intent(this, ViewAbout.class);
   			i.putExtra("isLite", isLite);
   			 startActivity(i);
   			 return true;
    	default:
    		result = super.onMenuItemSelected(featureId, item);
    	}	
        
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        // Kept outside the try blocks so the expense case below can read the child holder's
        // expense id.
        ChildViewHolder cTag = null;
    	String sTag = "";

    	// The tag is tried first as a GroupViewHolder, then as a ChildViewHolder. A failed cast
    	// throws a ClassCastException that is caught, so sTag stays empty when the tag is neither
    	// holder, as with the list's own String tag.
    	try {
        	GroupViewHolder gTag = (GroupViewHolder)v.getTag();
        	sTag = gTag.id;
    	} catch (Exception ex) {
        	try {
            	cTag = (ChildViewHolder)v.getTag();
            	sTag = cTag.id;
        	} catch (Exception ex1) {
        		;
        	}
    	}
    	
    	// An empty sTag means no holder matched, so the tag itself is read as a String; for the
    	// list this gives "5".
    	if (sTag.equals("")) { 
    		sTag = (String)v.getTag();
    	} else {
    		sTag = sTag.toString();
    	}
    		
    	// Worked cases: a child row holds "4" and matches EXPENSE_MENU, while a group row's "2"
    	// and the list's "5" fall to the default account menu.
    	switch (Integer.parseInt(sTag)) {  	
    	case EXPENSE_MENU:
    		mIsExpenseMenu = true;
    		menu.setHeaderTitle(R.string.ViewExpensesMenuTitle);
    		menu.add(Menu.NONE, EDIT_ID, Menu.NONE, R.string.EditExpense);
        	menu.add(Menu.NONE, DELETE_ID, Menu.NONE+1, R.string.DeleteExpense);
        	// cTag is set here because only child holders carry the id "4".
        	mTargetExpense = mDBAdapter.getExpense(cTag.expenseid);
    		break;
    	default:
    		// A build that follows an expense menu only resets the flag and leaves the menu empty.
    		if (mIsExpenseMenu) {
    			mIsExpenseMenu = false;
    		} else {
        		menu.setHeaderTitle(R.string.ViewAccountsMenuTitle);    			
    			menu.add(Menu.NONE, VIEW_ID, Menu.NONE, R.string.ViewAccount);
        		menu.add(Menu.NONE, EDIT_ID, Menu.NONE+1, R.string.EditAccount);
        		menu.add(Menu.NONE, DELETE_ID, Menu.NONE+2, R.string.DeleteAccount);
        		menu.add(Menu.NONE, DELETE_ACCOUNT_EXPENSES, Menu.NONE+3, R.string.DeleteAccountExpenses);
        		menu.add(Menu.NONE, DELETE_ALL_EXPENSES, Menu.NONE+4, R.string.DeleteAllExpenses);
    		}
    		break;
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) { 
    	boolean result = true;
    	// The cast succeeds on null, so info is null when the item carries no menu info.
    	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
    	Intent i;
    	
    	// Menus built through the list carry an ExpandableListContextMenuInfo. Rows registered on
    	// their own carry none and take the expense branch below.
    	if (info != null) {
	    	switch (item.getItemId()) {
	    	case DELETE_ID:
	    		// getPackedPositionGroup returns -1 for a null packed position. Otherwise the
	    		// index must match the adapter's groups array, which updateAccounts replaces. For
	    		// example, a press on the third group gives 2 and the id of groups[2].
	    		long groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    		
	    		if (groupPos != -1) {
	    			mDeleteAccountId = mAdapter.groups[(int)groupPos].getAccountId();
	    		    showDialog(CONFIRM_DELETE_ACCOUNT);
	    		}	    		
	    		return true;
	    	case DELETE_ACCOUNT_EXPENSES:
	    		groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    		
	    		if (groupPos != -1) {
	    			mDeleteExpensesAccountId = mAdapter.groups[(int)groupPos].getAccountId();
	    		    showDialog(CONFIRM_DELETE_ACCOUNT_EXPENSES);
	    		}	    		
	    		return true;
	    	// The group lookup only gates the dialog on a valid position; confirming calls
	    	// deleteAllExpenses.
	    	case DELETE_ALL_EXPENSES:
	    		groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    		
	    		if (groupPos != -1) {
	    			mDeleteExpensesAccountId = mAdapter.groups[(int)groupPos].getAccountId();
	    		    showDialog(CONFIRM_DELETE_ALL_EXPENSES);
	    		}	    		
	    		return true;      	
	    	// EDIT_ID and VIEW_ID both open AddAccount for the pressed account and differ only in
	    	// the Mode extra.
	    	case EDIT_ID:
	    		i = new Intent(mContext, AddAccount.class);
	    		groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    		
	    		if (groupPos != -1) {
	    			i.putExtra("AccountId", mAdapter.groups[(int)groupPos].getAccountId());
	    	   		 i.putExtra("Mode", MODE_EDIT);
	    	   		 startActivity(i);
	    		}
	   		 	return true;
	    	case VIEW_ID:
	    		i = new Intent(mContext, AddAccount.class);
	    		groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
	    		
	    		if (groupPos != -1) {
	    			i.putExtra("AccountId", mAdapter.groups[(int)groupPos].getAccountId());
	    	   		 i.putExtra("Mode", MODE_VIEW);
	    	   		 startActivity(i);
	    		}
	   		 	return true;	    		
	    	default: 
	    		result = super.onContextItemSelected(item);
	    		break;
	    	}
    	} else {
    		// If no expense was loaded, nothing is done and the result stays true.
    		if (mTargetExpense != null) {
    	    	switch (item.getItemId()) {
    	    	case DELETE_ID:
        	    	// The id is copied now because mTargetExpense is replaced on the next
        	    	// long-press, while the dialog reads mDeleteExpenseId when clicked.
        	    	mDeleteExpenseId = mTargetExpense.getExpenseId();
        		    showDialog(CONFIRM_DELETE_EXPENSE);
        		    return true;
        		case EDIT_ID:
    	    		i = new Intent(mContext, AddExpense.class);
       		 		i.putExtra("ExpenseId", mTargetExpense.getExpenseId());
    		        i.putExtra("Mode", MODE_EDIT);
    		        startActivity(i);
    		        return true;
    	    	default: 
    	    		result =  super.onContextItemSelected(item);
    	    		break;
    	    	}
    		}    		
    	}
    	
    	return result;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // An unknown id leaves the dialog null.
        AlertDialog dialog = null;
        switch (id) {
        case CONFIRM_DELETE_ACCOUNT:
        dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.ConfirmDeleteAccount)            
            .setMessage(R.string.ConfirmDeleteAccountMessage)
            .setPositiveButton(R.string.DeleteAccount, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// After the delete, checkWarning swaps in the warning if the last account is
                	// gone. updateAccounts reloads the groups and the total, and
                	// notifyDataSetChanged redraws the list from them.
                	mDBAdapter.deleteAccount(mDeleteAccountId);
                	checkWarning();
                	mAdapter.updateAccounts();
                	mAdapter.notifyDataSetChanged();
                 }
            })
            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {         
                	
                }
            })
           .create();
        break;
        case CONFIRM_DELETE_EXPENSE:
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.ConfirmDeleteExpense)            
                .setMessage(R.string.ConfirmDeleteExpenseMessage)
                .setPositiveButton(R.string.DeleteExpense, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// The expense is removed, then the accounts and the remaining total are
                    	// recomputed before the list is redrawn.
                    	mDBAdapter.deleteExpense(mDeleteExpenseId);
                    	mAdapter.updateAccounts();
                    	mAdapter.notifyDataSetChanged();
                     }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    }
                })
               .create();
            break;
        case CONFIRM_DELETE_ACCOUNT_EXPENSES:
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.ConfirmDeleteExpenses)            
                .setMessage(R.string.ConfirmDeleteAccountExpensesMessage)
                .setPositiveButton(R.string.DeleteExpenses, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Removes the stored account's expenses. The refresh order matches the
                    	// account delete, so the spent and remaining values are recalculated.
                    	mDBAdapter.deleteAccountExpenses(mDeleteExpensesAccountId);
                    	checkWarning();
                    	mAdapter.updateAccounts();
                    	mAdapter.notifyDataSetChanged();
                     }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    }
                })
               .create();
            break;
        case CONFIRM_DELETE_ALL_EXPENSES:
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.ConfirmDeleteExpenses)            
                .setMessage(R.string.ConfirmDeleteAllExpensesMessage)
                .setPositiveButton(R.string.DeleteExpenses, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Removes every expense without using a stored id, then refreshes the same
                    	// way.
                    	mDBAdapter.deleteAllExpenses();
                    	checkWarning();
                    	mAdapter.updateAccounts();
                    	mAdapter.notifyDataSetChanged();
                     }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    }
                })
               .create();
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onResume() {
    	// This runs after onCreate and again on return from the add and edit screens, so the list
    	// and total reflect their changes.
    	super.onResume();
    	checkWarning();
    	mAdapter.updateAccounts();
    	mAdapter.notifyDataSetChanged();
    }
    
	public void checkTotalsRow(boolean hide) {
		// The default "No" applies when the preference is unset, so the totals row stays hidden
		// until it holds another value.
		String includeTotals = mPreferences.getString("totalsRow", "No");
		TableLayout tl = (TableLayout)findViewById(R.id.TotalsRow);		
		
		// Example: with totalsRow set to "Yes", the row shows when hide is false and is hidden
		// when hide is true.
		if (("No".equals(includeTotals)) || (hide)) {
			tl.setVisibility(View.GONE);
		} else {
			tl.setVisibility(View.VISIBLE);
		}
	}

	public void checkWarning() {
		// The accounts are read fresh on each call; this array is separate from the adapter's
		// groups.
		Account[] accounts = mDBAdapter.getAccounts();
		TableRow trHeader = (TableRow)findViewById(R.id.trHeader);
		TextView CW = (TextView)findViewById(R.id.trAccountWarning);
		ExpandableListView ELV = (ExpandableListView)findViewById(R.id.lstExpandingAccounts);
		
		// With zero accounts, the list, header and totals are hidden and the warning text is shown
		// in their place.
		if (accounts.length < 1) {
			ELV.setVisibility(View.GONE);
			CW.setVisibility(View.VISIBLE);
			trHeader.setVisibility(View.GONE);
			checkTotalsRow(true);
		} else {
			ELV.setVisibility(View.VISIBLE);
			CW.setVisibility(View.GONE);
			trHeader.setVisibility(View.VISIBLE);
			checkTotalsRow(false);
		}
	}
	
    /**
     * Caches a child row's text views and its expense id. It also holds one Calendar and Date per
     * row that are reset for each expense instead of being allocated again.
     */
    static class ChildViewHolder {
        TextView tvMemo;
        TextView tvName;
        TextView tvDate;
        TextView tvAmount;
        TextView tvType;
        Calendar calendar;
        Date date;
        int expenseid;
        String id;
    }
    
    /**
     * Group row cache. Its id of "2" routes long-presses to the account menu.
     */
    static class GroupViewHolder {
        TextView tvName;
        TextView tvBalance;
        String id;
    }    
    
/**
 * Groups are the accounts from DBAdapter, and the children of each group are that account's
 * expenses. Group ids are account ids; child ids are positions.
 */
public class MyExpandableListAdapter extends BaseExpandableListAdapter {
    	
    	private TextView tvAmountRemaining = null;
        /**
         * Public because onContextItemSelected indexes it by group position to find the account
         * id.
         */
        public Account[] groups;

        public MyExpandableListAdapter() {
            // Loads the accounts without calculateAccounts, so the spent figures are only
            // refreshed by updateAccounts.
            groups = mDBAdapter.getAccounts();
        }
        
        public void setTextView(TextView tv) {
        	// A null label is ignored and any label already set is kept.
        	if (null != tv) {
        		this.tvAmountRemaining = tv;
        	}
        }
        
        public void updateAccounts() {
        	// Recalculated first so that the balances and spent amounts read below are current.
        	mDBAdapter.calculateAccounts();
            groups = mDBAdapter.getAccounts();
            
            int numGroups = groups.length;
            Account account;
            float amountRemaining = 0;
            float accountRemaining;
            
            for (int iAccount = 0; iAccount < numGroups; iAccount++)
            {
                account = groups[iAccount];
                // Example: balances 100 and 50 with 30 and 70 spent give 70 plus -20, a total of
                // 50. The total can be negative.
                accountRemaining = account.getBalance() - account.getAmountSpent();
                amountRemaining += accountRemaining;
            }
            if (null != this.tvAmountRemaining) {            	
                this.tvAmountRemaining.setText(GeneralFunctions.formatCurrency(amountRemaining));
            }    	
        }
        
        
        public Object getChild(int groupPosition, int childPosition) {
            Account account = (Account)getGroup(groupPosition);
            Expense[] expenses = null;
            // The sort preference is read on every call. Any value other than the two date
            // strings, including the empty default, uses the plain query.
            String sortOrder = mPreferences.getString("expenseSort", "");
            
            if (sortOrder.equals("By Date Descending")) {
            	expenses = mDBAdapter.getAccountExpenses(account.getAccountId(), true, true);
            } else	if (sortOrder.equals("By Date Ascending")) {
            	expenses = mDBAdapter.getAccountExpenses(account.getAccountId(), true, false);
            } else {
             	expenses = mDBAdapter.getAccountExpenses(account.getAccountId());
            }
            
            // The whole list is fetched on each call. childPosition must be below the array's
            // length.
            return expenses[childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are positions within the group.
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            Account account = (Account)getGroup(groupPosition);            
        	// Only the length is used here, so the plain query is run without a sort order.
        	Expense[] expenses = mDBAdapter.getAccountExpenses(account.getAccountId());
        	return expenses.length;
        }

        /**
         * Inflates the generic layout and applies the stateful text colours and left,
         * vertical-centred gravity.
         */
        public TextView getGenericView() {
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView tv = (TextView)li.inflate(R.layout.genericview, null).findViewById(R.id.tvGeneric);
            tv.setTextColor(mContext.getResources().getColorStateList(R.color.stateful_colors));
            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            return tv;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View v;
            ChildViewHolder cvh;
            // The expense is loaded first so its id can be stored in the holder for both new and
            // reused rows.
            Expense expense = (Expense)getChild(groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.expandable_expense_row, null);

                // caching the text for faster access
                mContext.setTheme(R.style.CarbonGrayTheme);
                cvh = new ChildViewHolder();                
                // "4" equals EXPENSE_MENU, so onCreateContextMenu builds the expense menu for this
                // row and reads expenseid from the holder.
                cvh.id = EXPENSE_MENU + "";
                cvh.expenseid = expense.getExpenseId();
                cvh.tvName = (TextView)v.findViewById(R.id.lblExpenseName);
                cvh.tvMemo = (TextView)v.findViewById(R.id.Memo);
                cvh.tvDate = (TextView)v.findViewById(R.id.lblDate);
                cvh.tvAmount = (TextView)v.findViewById(R.id.lblAmount);
                cvh.tvType = (TextView)v.findViewById(R.id.lblExpenseType);
                cvh.calendar = GregorianCalendar.getInstance();
                cvh.date = new Date(cvh.calendar.getTimeInMillis());
                v.setTag(cvh);
            }
            else {
                v = convertView;
                cvh = (ChildViewHolder)v.getTag();
                // A reused row may have shown another expense, so the id is reset to this one.
                cvh.expenseid = expense.getExpenseId();
            }

            if (expense != null) {
                if (cvh.tvMemo != null) {
                	String memo = expense.getMemo();
                	
                	// An empty memo shows the not-available string instead of a blank.
                	if (memo.equals("")) {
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
                    // A stored date of 0 is treated as unset and shows the current date, on a new
                    // row and on a reused one.
                    long lngDate = expense.getDate();
                	if (lngDate != 0) {
                		// Only the Date is formatted; the Calendar is kept in step with it.
                		cvh.calendar.setTimeInMillis(lngDate);
                		cvh.date.setTime(lngDate);
                	}
                	else {
                		cvh.date.setTime(System.currentTimeMillis());
                	}
                    
                    // mDF is the device's date format, set in onCreate.
                    cvh.tvDate.setText(mDF.format(cvh.date));
                }
            }

            // Each row is registered so that a long-press on it calls onCreateContextMenu with
            // this view, whose tag is its holder.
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
            // Group ids are account ids rather than positions.
            return ((Account)getGroup(groupPosition)).getAccountId();
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v;
            GroupViewHolder gvh;
            Account account = (Account)getGroup(groupPosition);
            
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.expandable_account_row, null);

                // caching the text for faster access
                gvh = new GroupViewHolder();
            	gvh.tvName = (TextView)v.findViewById(R.id.lblAccountName);
            	gvh.tvBalance = (TextView)v.findViewById(R.id.lblBalance);
                // "2" is not EXPENSE_MENU, so a pressed group falls to the account menu.
                gvh.id = "2";
            	v.setTag(gvh);                                
            }
            else {
                v = convertView;
                gvh = (GroupViewHolder)v.getTag();
            }

            if (account != null) {
                if (gvh.tvName != null) {
                	gvh.tvName.setText(account.getAccountName());
                }
                if (gvh.tvBalance != null) {
                	// Shows the stored balance, not the balance minus the amount spent.
                	gvh.tvBalance.setText(GeneralFunctions.formatCurrency(account.getBalance()));
                }
            }

            return v;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child row accepts selection.
            return true;
        }

        /**
         * Group ids are account ids, so expanded groups follow their accounts after a delete.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
