/*
 * Keeps a personal finance app's categories, accounts and expenses in an on-device SQLite database
 * and keeps their derived totals up to date. open builds the nested DatabaseHelper, whose onCreate
 * and onUpgrade create or migrate the three tables, and the data methods then all work through the
 * shared mDb handle. open must therefore be called before any of them. Names and memos pass
 * through the global crypto helper: writes encrypt them, and reads decrypt them, falling back to
 * the stored text when decryption throws. After expense edits, calculateCategory and
 * calculateAccount recompute a category's remaining amount or an account's balance from its type 1
 * (debit) and type 2 (credit) rows.
 */
package com.selsatix.myExpensePalLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class DBAdapter {
	/**
	 * Used to build the helper and is passed to every Expense the read methods create.
	 */
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	/**
	 * Stays null until open runs, so every data method needs open to have been called first.
	 */
	private SQLiteDatabase mDb;

	public DBAdapter(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * getWritableDatabase makes SQLiteOpenHelper run onCreate on a new file, or onUpgrade when the
	 * stored version is below DATABASE_VERSION, before the handle is returned.
	 */
	public DBAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Reports false before open, and after close has shut the underlying database.
	 */
	public boolean isOpen() {
		boolean result = false;
		if(mDb == null) {
			result = false;
		} else {
			result = mDb.isOpen();
		}
		return result;
	}

	/**
	 * Closes the helper, which also closes the database behind mDb; mDbHelper is null until open
	 * runs.
	 */
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Runs the full backup, rebuild and restore migration on the open database. The two version
	 * numbers only feed onUpgrade's log message, because onUpgrade does not branch on them.
	 */
	public void recreateDB() {
		DatabaseHelper dbh = new DatabaseHelper(mCtx);
		dbh.onUpgrade(mDb, 1, 6);
	}

	private static final String DATABASE_NAME = "myExpensePal";
	private static final String TAG = "DBHelper";
	/**
	 * Raising this number makes the next open run onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 8;
	/**
	 * The backup tables mirror the live schemas, so rows can be copied across and back unchanged.
	 */
	private static final String CATEGORIES_BACKUP_CREATE = 
		"create table categories_backup (id integer primary key autoincrement, "
        + "name text not null collate nocase, type integer, budget float, remaining float)";
	private static final String EXPENSES_BACKUP_CREATE =
		"create table expenses_backup (id integer primary key autoincrement, "
		+ "category integer default 0, name text not null collate nocase, type integer default 0, amount float default 0, account integer default -1, date integer default 0, status integer default 1, memo text collate nocase)";
	private static final String ACCOUNTS_BACKUP_CREATE = 
		"create table accounts_backup (id integer primary key autoincrement, "
        + "name text not null collate nocase, type integer default 1, startingbalance float default 0, balance float default 0, credit float default 0)";

	/**
	 * select * copies columns by position, so the categories and categories_backup definitions
	 * must keep the same column order.
	 */
	private static final String CATEGORIES_BACKUP_INSERT_INTO =
		"insert into categories_backup select * from categories";
	/**
	 * Lists the columns explicitly; onUpgrade first adds status and memo to an old expenses table
	 * that lacks them, so both are kept.
	 */
	private static final String EXPENSES_BACKUP_INSERT_INTO =
		"insert into expenses_backup (id, category, name, type, amount, account, date, status, memo) "
		+ "select id, category, name, type, amount, account, date, status, memo from expenses";
	private static final String ACCOUNTS_BACKUP_INSERT_INTO =
		"insert into accounts_backup select * from accounts";

	/**
	 * The same explicit column list is used going back.
	 */
	private static final String EXPENSES_INSERT_INTO =
		"insert into expenses (id, category, name, type, amount, account, date, status, memo) "
		+ "select id, category, name, type, amount, account, date, status, memo from expenses_backup";
	private static final String CATEGORIES_INSERT_INTO =
		"insert into categories select * from categories_backup";
	private static final String ACCOUNTS_INSERT_INTO =
		"insert into accounts select * from accounts_backup";

	private static final String CATEGORIES_CREATE = 
		"create table categories (id integer primary key autoincrement, "
        + "name text not null collate nocase, type integer, budget float, remaining float)";
	private static final String EXPENSES_CREATE =
		"create table expenses (id integer primary key autoincrement, "
		+ "category integer, name text not null collate nocase, type integer, amount float, account integer, date integer,status integer default 1, memo text collate nocase)";
	private static final String ACCOUNTS_CREATE = 
		"create table accounts (id integer primary key autoincrement, "
        + "name text not null collate nocase, type integer default 1, startingbalance float default 0, balance float default 0, credit float default 0)";

	/**
	 * These arrays run in parallel with DROP_TABLE_NAMES and DROP_BACKUP_TABLE_NAMES. Index 0 is
	 * categories, 1 is expenses and 2 is accounts, and onUpgrade pairs them by index, so all five
	 * must keep this order.
	 */
	private static final String[] BACKUP_TABLES = { CATEGORIES_BACKUP_CREATE, EXPENSES_BACKUP_CREATE,
		ACCOUNTS_BACKUP_CREATE
	};
	private static final String[] INSERT_INTOS = {	CATEGORIES_BACKUP_INSERT_INTO, EXPENSES_BACKUP_INSERT_INTO,
		ACCOUNTS_BACKUP_INSERT_INTO
	};
	private static final String[] BACKUP_INSERT_INTOS = {	CATEGORIES_INSERT_INTO, EXPENSES_INSERT_INTO,
		ACCOUNTS_INSERT_INTO
	};

	private static final String[] CREATE_TABLES = { CATEGORIES_CREATE, EXPENSES_CREATE,
		ACCOUNTS_CREATE
	};
	/**
	 * Empty, so onCreate inserts no starting rows.
	 */
	private static final String[] INSERTS = { };

	private static final String[] DROP_TABLE_NAMES = { "categories", "expenses", "accounts" };
	private static final String[] DROP_BACKUP_TABLE_NAMES = { "categories_backup", "expenses_backup", "accounts_backup"};

	/**
	 * Ties the schema to DATABASE_NAME and DATABASE_VERSION and supplies the create and upgrade
	 * steps that SQLiteOpenHelper calls.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the tables in CREATE_TABLES order and then runs any seed statements.
			int iLength = 0;

			iLength = CREATE_TABLES.length;
			for(int iCount = 0; iCount < iLength; iCount++) {
				db.execSQL(CREATE_TABLES[iCount]);
			}

			iLength = INSERTS.length;
			for(int iInsert = 0; iInsert < iLength; iInsert++) {
				db.execSQL(INSERTS[iInsert]);
			}
		}
		/**
		 * Runs on every version bump, whatever the old version is. The data is carried across
		 * through the backup tables rather than lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			int iCount = 0;
			int iLength = 0;
			String tableName = null;
			String backupName = null;

			// An old expenses table may lack status or memo; a column it already has is left as it is
			for (String column : new String[] { "status integer default 1", "memo text collate nocase" }) {
				// SQLite rejects adding a column that already exists, and that error is swallowed
				// here so the migration goes on.
				try {
					db.execSQL("alter table expenses add column " + column);
				} catch (SQLException e) {
				}
			}

			// Copy each table into a backup, drop it, recreate it and copy the data back
			iLength = DROP_TABLE_NAMES.length;
			// Each table is backed up before it is dropped. If a backup step throws, the live
			// table is not dropped.
			for(iCount = 0; iCount < iLength; iCount++) {
				tableName = DROP_TABLE_NAMES[iCount];
				db.execSQL(BACKUP_TABLES[iCount]);
				db.execSQL(INSERT_INTOS[iCount]);
				db.execSQL("DROP TABLE IF EXISTS " + tableName);
			}
			// Tables are rebuilt with the current schema; rows copied back keep their status and
			// memo.
			onCreate(db);

			// Restores each table from its backup and then drops the backup, so only the three
			// live tables remain.
			iLength = BACKUP_INSERT_INTOS.length;
			for(iCount = 0; iCount < iLength; iCount++) {
				backupName = DROP_BACKUP_TABLE_NAMES[iCount];
				db.execSQL(BACKUP_INSERT_INTOS[iCount]);
				db.execSQL("DROP TABLE IF EXISTS " + backupName);
			}
		}
	}

	/**
	 * Inserts a blank row and returns its new id, or -1 if the insert failed. Callers are expected
	 * to fill the row later through updateCategory.
	 */
	public int addCategory() {
		ContentValues cv = new ContentValues();
		cv.put("name", "");
		cv.put("type", 1);
		cv.put("budget", 0);
		cv.put("remaining", 0);

		return (int) mDb.insert("categories", null, cv);
	}

	/**
	 * Inserts a blank account of type 1 with zero amounts and returns the new id, or -1 on
	 * failure.
	 */
	public int addAccount() {
		ContentValues cv = new ContentValues();
		cv.put("name", "");
		cv.put("type", 1);
		cv.put("startingbalance", 0);
		cv.put("balance", 0);
		cv.put("credit", 0);

		return (int) mDb.insert("accounts", null, cv);
	}

	/**
	 * status is left to the schema default of 1, so the new row is already visible to getExpenses
	 * and getAccountExpenses. It starts with account 0 and category 0.
	 */
	public int addExpense() {
		ContentValues cv = new ContentValues();
		cv.put("name", "");
		cv.put("type", 1);
		cv.put("amount", 0);
		cv.put("account", 0);
		cv.put("date", 0);
		cv.put("category", 0);
		cv.put("memo","");

		return (int) mDb.insert("expenses", null, cv);
	}

	/**
	 * Encrypts the name before writing it; if encryption throws, an empty name is stored instead.
	 */
	public void updateCategory(Category category) {
		String name = category.getCategoryName();
		try {
			name = Global.getCh().encrypt(name);
		} catch (CryptoHelperException e) {
			name = "";
		}

		// Numbers are written into the SQL text through Java's default string conversion, and the
		// row is matched by the category's id.
		String sql = "update categories "
		+ "set name = "
		+ "'" + GeneralFunctions.escapeString(name) + "'" + ", "
		+ "type = " + category.getCategoryType() + ", budget = "
		+ category.getBudget() + ", remaining = " + category.getRemaining()
		+ " " + "where id=" + category.getCategoryId();

		mDb.execSQL(sql);
	}

	public void updateAccount(Account account) {
		String name = account.getAccountName();
		try {
			name = Global.getCh().encrypt(name);
		} catch (CryptoHelperException e) {
			name = "";
		}

		String sql = "update accounts "
		+ "set name = "
		+ "'" + GeneralFunctions.escapeString(name) + "'" + ", "
		+ "type = " + account.getAccountType() + ", startingbalance = "
		+ account.getStartingBalance() + ", balance = " + account.getBalance() + ", credit = "
		+ account.getLimit() + " "
		+ "where id=" + account.getAccountId();

		mDb.execSQL(sql);
	}

	/**
	 * Recomputes remaining for each category returned by getCategories, one query pair per
	 * category.
	 */
	public void calculateCategories() {
		Category[] categories = getCategories();
		int length = 0;
		Category category;

		if (categories != null) {
			length = categories.length;
			for (int iCount = 0; iCount < length; iCount++) {
				category = categories[iCount];

				calculateCategory(category.getCategoryId());
			}
		}
	}

	/**
	 * Computes remaining as budget minus (debits minus credits). For example, budget 200 with type
	 * 1 amounts 50 and 30 and a type 2 amount of 20 gives 200 - (80 - 20) = 140. Rows of any other
	 * type fall outside both selects.
	 */
	public void calculateCategory(int categoryid) {
		String sql = "select (budget - (sum(expenses) - sum(incomes))) as remaining "
				+ "from (select amount as expenses, 0 as incomes from expenses where type=1 "
				+ "and category="
				+ categoryid
				+ " union all select 0, amount from expenses where type=2 and category="
				+ categoryid
				+ "), (select budget from categories where id="
				+ categoryid + ")";
		// The union is cross-joined with the one-row budget select. An aggregate without group by
		// yields a single row, so only the first row is read.
		Cursor cur = mDb.rawQuery(sql, null);
		int length = 0;
		Expense[] expenses = null;

		if (cur != null) {
			length = cur.getCount();
			if (length > 0) {
				float remaining = 0;
				cur.moveToFirst();
				remaining = cur.getFloat(0);

				sql = "update categories set remaining = " + remaining
						+ " where id=" + categoryid;

				mDb.execSQL(sql);
			}

			// Without any expenses the sums are null, so fall back to the budget
			expenses = getExpenses(categoryid);
			// The emptiness check goes through getExpenses, which returns only rows with status 1.
			// The sum above covers every type 1 and type 2 row in the category.
			if (expenses == null) {
				sql = "update categories set remaining = budget where id="
						+ categoryid;

				mDb.execSQL(sql);
			} else if (expenses.length == 0) {
				sql = "update categories set remaining = budget where id="
						+ categoryid;

				mDb.execSQL(sql);
			}

			cur.close();
		}

	}

	/**
	 * Recomputes the balance for each account returned by getAccounts.
	 */
	public void calculateAccounts() {
		Account[] accounts = getAccounts();
		int length = 0;
		Account account;

		if (accounts != null) {
			length = accounts.length;
			for (int iCount = 0; iCount < length; iCount++) {
				account = accounts[iCount];

				calculateAccount(account.getAccountId());
			}
		}
	}

	/**
	 * Same formula as calculateCategory, but with the account's starting balance. For example,
	 * starting balance 500, debits 120 and 30, and a credit of 50 give 500 - (150 - 50) = 400.
	 */
	public void calculateAccount(int accountid) {
		String sql = "select (startingbalance - (sum(expenses) - sum(incomes))) as remaining "
				+ "from (select amount as expenses, 0 as incomes from expenses where type=1 "
				+ "and account="
				+ accountid
				+ " union all select 0, amount from expenses where type=2 and account="
				+ accountid
				+ "), (select startingbalance from accounts where id="
				+ accountid + ")";
		Cursor cur = mDb.rawQuery(sql, null);
		int length = 0;
		Expense[] expenses = null;

		if (cur != null) {
			length = cur.getCount();
			if (length > 0) {
				float remaining = 0;
				cur.moveToFirst();
				remaining = cur.getFloat(0);

				// Only balance changes; startingbalance stays the base that later recalculations
				// start from.
				sql = "update accounts set balance = " + remaining
						+ " where id=" + accountid;
				mDb.execSQL(sql);
			}

			// Without any expenses the sums are null, so fall back to the starting balance
			expenses = getAccountExpenses(accountid);
			// This check goes through getAccountExpenses and so counts only rows with status 1.
			if (expenses == null) {
				sql = "update accounts set balance = startingbalance where id="
						+ accountid;

				mDb.execSQL(sql);
			} else if (expenses.length == 0) {
				sql = "update accounts set balance = startingbalance where id="
						+ accountid;

				mDb.execSQL(sql);
			}

			cur.close();
		}

	}

	/**
	 * Writes every editable column except status, then recomputes the category's remaining amount.
	 * Account balances are not recomputed here.
	 */
	public void updateExpense(Expense expense) {
		int categoryid = expense.getCategory();
		String expenseName = expense.getExpenseName();
		try {
			expenseName = Global.getCh().encrypt(expenseName);
		} catch (CryptoHelperException e) {
			expenseName = "";
		}

		String memo = expense.getMemo();
		try {
			memo = Global.getCh().encrypt(memo);
		} catch (CryptoHelperException e) {
			memo = "";
		}

		String sql = "update expenses " + "set name = " + "'" + GeneralFunctions.escapeString(expenseName) + "'"
				+ ", " + "type = " + expense.getExpenseType() + ", "
				+ "amount = " + expense.getAmount() + ", date = "
				+ expense.getDate() + ", " + "account = " + expense.getAccount()
				+ ", memo = " + "'" + GeneralFunctions.escapeString(memo) + "'" + ", category = " + categoryid + " "
				+ "where id=" + expense.getExpenseId();

		mDb.execSQL(sql);

		// When the expense moved from another category, that one is recomputed as well, unless it
		// is -1. Both totals then reflect the move.
		calculateCategory(categoryid);

		int previouscategoryid = expense.getPreviousCategory();
		if (previouscategoryid != categoryid) {
			if (previouscategoryid != -1) {
				calculateCategory(previouscategoryid);
			}
		}
	}

	/**
	 * Removes the row only; no category or account totals are recomputed.
	 */
	public void deleteExpense(final int id) {
		String sql = "delete from expenses where id = " + id;
		mDb.execSQL(sql);
	}

	/**
	 * Expenses of the deleted category are kept but moved to category -1. Note that the query
	 * methods also use -1 to mean all categories.
	 */
	public void deleteCategory(final int id) {
		String sql = "delete from categories where id = " + id;
		mDb.execSQL(sql);

		sql = "update expenses set category=-1 where category=" + id;
		mDb.execSQL(sql);
	}

	/**
	 * Before deleting the rows, folds each one's effect into its account's startingbalance, so a
	 * later calculateAccount gives the same balance. For example, start 500 and a debit of 30 give
	 * a balance of 470. The start becomes 470 with no debit, so the balance is still 470.
	 */
	public void deleteCategoryExpenses(final int id) {
		int length = 0;
		Expense[] expenses = null;
		Expense expense;
		int expensetype = 0;
		int accountid = 0;

		expenses = getExpenses(id);

		// The loop only sees rows with status 1, but the delete below removes every row in the
		// category.
		length = expenses.length;
		for (int iCount = 0; iCount < length; iCount++) {
			expense = expenses[iCount];
			accountid = expense.getAccount();
			expensetype = expense.getExpenseType();

			if (accountid != -1) {

				switch (expensetype) {
				case 1: // debit
					mDb.execSQL("update accounts set startingbalance=(startingbalance-"
							+ expense.getAmount()
							+ ") where id="
							+ accountid);
					break;
				case 2: // credit
					mDb.execSQL("update accounts set startingbalance=(startingbalance+"
							+ expense.getAmount()
							+ ") where id="
							+ accountid);
					break;
				}
			}
		}

		// Runs after the account adjustments, because those need each expense's amount and type.
		mDb.execSQL("delete from expenses where category=" + id);
	}

	/**
	 * Existing expenses stay but are detached to account -1.
	 */
	public void deleteAccount(final int id) {
		String sql = "delete from accounts where id = " + id;
		mDb.execSQL(sql);

		sql = "update expenses set account=-1 where account=" + id;
		mDb.execSQL(sql);
	}

	/**
	 * Uses the same folding as deleteCategoryExpenses, applied to this one account, before its
	 * expenses are deleted.
	 */
	public void deleteAccountExpenses(final int id) {
		int length = 0;
		Expense[] expenses = null;
		Expense expense;
		int expensetype = 0;

		// -1 marks detached expenses, so this call is a no-op for it.
		if (id != -1) {
			expenses = getAccountExpenses(id);

			length = expenses.length;
			for (int iCount = 0; iCount < length; iCount++) {
				expense = expenses[iCount];
				expensetype = expense.getExpenseType();

				switch (expensetype) {
				case 1: // debit
					mDb.execSQL("update accounts set startingbalance=(startingbalance-"
							+ expense.getAmount()
							+ ") where id="
							+ id);
					break;
				case 2: // credit
					mDb.execSQL("update accounts set startingbalance=(startingbalance+"
							+ expense.getAmount()
							+ ") where id="
							+ id);
					break;
				}
			}

			mDb.execSQL("delete from expenses where account=" + id);
		}
	}

	/**
	 * Copies the current balance into startingbalance so balances survive with no expenses left.
	 * This relies on balance having been recomputed beforehand.
	 */
	public void deleteAllExpenses() {
		mDb.execSQL("delete from expenses");
		mDb.execSQL("update accounts set startingbalance=balance");
	}

	/**
	 * Returns null when no row matches or the cursor is null. Otherwise it also fills in the
	 * transaction count and amount spent from the account's expenses.
	 */
	public Account getAccount(final int accountid) {
		Account newItem = new Account();
		String name;
		String sql = "select id, name, type, startingbalance, balance, credit from accounts where id="
				+ accountid;
		Cursor cur = mDb.rawQuery(sql, null);
		int length = 0;

		if (cur != null) {
			length = cur.getCount();
			if (length > 0) {
				cur.moveToFirst();

				newItem.setAccountId(cur.getInt(0));

				// If decryption returns an empty string but the stored text is not empty, the
				// stored text is shown as the name.
				if (Global.getCh() != null) {
					try {
						name = "";
						name = Global.getCh().decrypt(
								cur.getString(1));
						if (name.equals("")) {
							if (!cur.getString(1).equals("")) {
								name = cur.getString(1);
							}
						}
						newItem.setAccountName(name);
					} catch (CryptoHelperException e) {
						newItem.setAccountName(cur.getString(1));
					}
				} else {
					newItem.setAccountName(cur.getString(1));
				}

				newItem.setAccountType(cur.getInt(2));
				newItem.setStartingBalance(cur.getFloat(3));
				newItem.setBalance(cur.getFloat(4));
				newItem.setLimit(cur.getFloat(5));

				Expense expense;
				// Debits add and credits subtract. For example, debits 40 and 10 with a credit of
				// 15 give an amount spent of 35. Only rows with status 1 are counted.
				Expense[] expenses = getAccountExpenses(accountid);
				if (expenses != null) {
					int expenseType = 0;
					int numexpenses = expenses.length;
					newItem.setNumTransactions(numexpenses);
					float amountSpent = 0;
					for (int iCount = 0; iCount < numexpenses; iCount++) {
						expense = expenses[iCount];
						expenseType = expense.getExpenseType();
						switch (expenseType) {
						case 1:
							amountSpent = amountSpent + expense.getAmount();
							break;
						case 2:
							amountSpent = amountSpent - expense.getAmount();
							break;
						}
					}
					newItem.setAmountSpent(amountSpent);
				} else {
					newItem.setNumTransactions(0);
				}
			} else {
				newItem = null;
			}
			cur.close();
		} else {
			newItem = null;
		}

		return newItem;
	}

	/**
	 * Returns null when no row matches. Name decryption falls back to the stored text as in
	 * getAccount.
	 */
	public Category getCategory(final int categoryid) {
		Category newItem = new Category();
		String name;
		String sql = "select id, name, type, budget, remaining from categories where id="
				+ categoryid;
		Cursor cur = mDb.rawQuery(sql, null);
		int length = 0;

		if (cur != null) {
			length = cur.getCount();
			if (length > 0) {
				cur.moveToFirst();

				newItem.setCategoryId(cur.getInt(0));

				if (Global.getCh() != null) {
					try {
						name = "";
						name = Global.getCh().decrypt(
								cur.getString(1));
						if (name.equals("")) {
							if (!cur.getString(1).equals("")) {
								name = cur.getString(1);
							}
						}
						newItem.setCategoryName(name);
					} catch (CryptoHelperException e) {
						newItem.setCategoryName(cur.getString(1));
					}
				} else {
					newItem.setCategoryName(cur.getString(1));
				}
				newItem.setCategoryType(cur.getInt(2));
				newItem.setBudget(cur.getFloat(3));
				newItem.setRemaining(cur.getFloat(4));

			// The transaction count covers only this category's rows with status 1.
			Expense[] expenses = getExpenses(categoryid);
			if (expenses != null) {
				int numExpenses = expenses.length;
				newItem.setNumTransactions(numExpenses);
			} else {
				newItem.setNumTransactions(0);
			}

			} else {
				newItem = null;
			}
			cur.close();
		} else {
			newItem = null;
		}

		return newItem;
	}

	/**
	 * Reads one expense by id whatever its status; status itself is not loaded. Returns null when
	 * the id is not found.
	 */
	public Expense getExpense(final int expenseid) {
		Expense newItem = new Expense(mCtx);
		String name;
		String sql = "select id, category, name, type, amount, account, date, memo from expenses where id="
				+ expenseid;
		Cursor cur = mDb.rawQuery(sql, null);
		int length = 0;

		if (cur != null) {
			length = cur.getCount();
			if (length > 0) {
				cur.moveToFirst();

				newItem.setExpenseId(cur.getInt(0));
				newItem.setCategory(cur.getInt(1));

				if (Global.getCh() != null) {
					try {
						name = "";
						name = Global.getCh().decrypt(
								cur.getString(2));
						if (name.equals("")) {
							if (!cur.getString(2).equals("")) {
								name = cur.getString(2);
							}
						}
						newItem.setExpenseName(name);
					} catch (CryptoHelperException e) {
						newItem.setExpenseName(cur.getString(2));
					}
				} else {
					newItem.setExpenseName(cur.getString(2));
				}
				newItem.setExpenseType(cur.getInt(3));
				newItem.setAmount(cur.getFloat(4));
				newItem.setAccount(cur.getInt(5));
				newItem.setDate(cur.getLong(6));

				// The memo is decrypted without the empty-result fallback that the name uses; if
				// decryption throws, the stored memo text is used.
				if (Global.getCh() != null) {
					try {
						name = "";
						name = Global.getCh().decrypt(
								cur.getString(7));
						try {
							if (name.equals("")) {
								name = "";
							}
						} catch (NullPointerException e) {
							newItem.setMemo("");
						}
						newItem.setMemo(name);
					} catch (CryptoHelperException e) {
						newItem.setMemo(cur.getString(7));
					}
				} else {
					newItem.setMemo(cur.getString(7));
				}
			} else {
				newItem = null;
			}
			cur.close();
		} else {
			newItem = null;
		}

		return newItem;
	}

	/**
	 * distinct and order by work on the stored text, so the names are decrypted one by one and
	 * then sorted again in Java. No rows give a zero-length array.
	 */
	public String[] getExpenseNames() {
		String sql = "select distinct name from expenses order by name";
		Cursor cur = mDb.rawQuery(sql, null);
		int length = 0;
		String[] returnArray = null;

		if (cur != null) {
			length = cur.getCount();
			cur.moveToFirst();
			if (length > 0) {
				returnArray = new String[length];

				for (int iCount = 0; iCount < length; iCount++) {
					if (Global.getCh() != null) {
						try {
							returnArray[iCount] = Global.getCh().decrypt(
									cur.getString(0));
						} catch (CryptoHelperException e) {
							returnArray[iCount] = cur.getString(0);
						}
					} else {
						returnArray[iCount] = cur.getString(0);
					}
					cur.moveToNext();
				}
			} else {
				returnArray = new String[0];
			}

			cur.close();
		}

		Comparator<String> comparator = new Comparator<String>() {
			public int compare(String object1, String object2) {
				return object1.compareToIgnoreCase(object2);
			}
		};
		// Sorts ignoring case, which differs from the database order of the stored values.
		Arrays.sort(returnArray, 0, returnArray.length, comparator);

		return returnArray;
	}
	
	public Expense[] getExpenses(final int categoryid) {
		return getExpenses(categoryid, false);
	}

	public Expense[] getAccountExpenses(final int accountid) {
		return getAccountExpenses(accountid, false);
	}

	/**
	 * categoryid -1 selects every category; only rows with status 1 are ever returned.
	 */
	public Expense[] getExpenses(final int categoryid, final Boolean bydate, final Boolean descending) {
		String sql = "select id, category, name, type, amount, account, date, memo from expenses";
		if(categoryid != -1) {
			sql = sql + " where category=" + categoryid;
			sql = sql + " and status=1";
		} else {
			sql = sql + " where status=1";
		}
		if(bydate) {
			sql = sql + " order by date";
			if(descending) {
				sql = sql + " DESC";
			}
		} else {
			// DESC binds only to date here. For example, rows b/1, b/2 and a/3 come back as a/3,
			// b/2, b/1 after the name sort below.
			sql = sql + " order by name, date";
			if(descending) {
				sql = sql + " DESC";
			}
		}
		Cursor cur = mDb.rawQuery(sql, null);
		ArrayList<Expense> aList = new ArrayList<Expense>();
		String name;
		Expense[] arrExpenses = null;
		int length = 0;

		if (cur != null) {
			length = cur.getCount();
			arrExpenses = new Expense[length];

			cur.moveToFirst();
			for (int iCount = 0; iCount < length; iCount++) {
				Expense newItem = new Expense(mCtx);
				newItem.setExpenseId(cur.getInt(0));
				newItem.setCategory(cur.getInt(1));

				if (Global.getCh() != null) {
					try {
						name = "";
						name = Global.getCh().decrypt(
								cur.getString(2));
						if (name.equals("")) {
							if (!cur.getString(2).equals("")) {
								name = cur.getString(2);
							}
						}
						newItem.setExpenseName(name);
					} catch (CryptoHelperException e) {
						newItem.setExpenseName(cur.getString(2));
					}
				} else {
					newItem.setExpenseName(cur.getString(2));
				}

				newItem.setExpenseType(cur.getInt(3));
				newItem.setAmount(cur.getFloat(4));
				newItem.setAccount(cur.getInt(5));
				newItem.setDate(cur.getLong(6));

				if (Global.getCh() != null) {
					try {
						name = "";
						name = Global.getCh().decrypt(
								cur.getString(7));
						try {
							if (name.equals("")) {
								name = "";
							}
						} catch (NullPointerException e) {
							newItem.setMemo("");
						}
						newItem.setMemo(name);
					} catch (CryptoHelperException e) {
						newItem.setMemo(cur.getString(7));
					}
				} else {
					newItem.setMemo(cur.getString(7));
				}

				arrExpenses[iCount] = newItem;

				cur.moveToNext();
			}

			cur.close();
		}
		// The SQL name order is on stored text, so the rows are sorted again by decrypted name.
		// Arrays.sort on objects is stable, which keeps the SQL date order among rows with equal
		// names.
		if(!bydate) {
			Comparator<Expense> comparator = new Comparator<Expense>() {
				public int compare(Expense object1, Expense object2) {
					return object1.getExpenseName().compareToIgnoreCase(
							object2.getExpenseName());
				}
			};
			Arrays.sort(arrExpenses, 0, arrExpenses.length, comparator);
		}

		return arrExpenses;
	}

	public Expense[] getExpenses(final int categoryid, final Boolean bydate) {
		return getExpenses(categoryid, bydate, false);
	}

	public Expense[] getAccountExpenses(final int accountid, final Boolean bydate) {
		return getAccountExpenses(accountid, bydate, false);
	}

	/**
	 * Same query and sorting as getExpenses, but filtered on account; -1 returns all rows with
	 * status 1.
	 */
	public Expense[] getAccountExpenses(final int accountid, final Boolean bydate, final Boolean descending) {
		String sql = "select id, category, name, type, amount, account, date, memo from expenses";
		if(accountid != -1) {
			sql = sql + " where account=" + accountid;
			sql = sql + " and status=1";
		} else {
			sql = sql + " where status=1";
		}
		if(bydate) {
			sql = sql + " order by date";
			if(descending) {
				sql = sql + " DESC";
			}
		} else {
			sql = sql + " order by name, date";
			if(descending) {
				sql = sql + " DESC";
			}
		}

		Cursor cur = mDb.rawQuery(sql, null);
		String name;
		Expense[] arrExpenses = null;
		int length = 0;

		if (cur != null) {
			length = cur.getCount();
			arrExpenses = new Expense[length];

			cur.moveToFirst();
			for (int iCount = 0; iCount < length; iCount++) {
				Expense newItem = new Expense(mCtx);
				newItem.setExpenseId(cur.getInt(0));
				newItem.setCategory(cur.getInt(1));

				// Unlike getExpenses, an empty decryption result is kept as the name without
				// falling back to the stored text.
				if (Global.getCh() != null) {
					try {
						newItem.setExpenseName(Global.getCh().decrypt(
								cur.getString(2)));
					} catch (CryptoHelperException e) {
						newItem.setExpenseName(cur.getString(2));
					}
				} else {
					newItem.setExpenseName(cur.getString(2));
				}

				newItem.setExpenseType(cur.getInt(3));
				newItem.setAmount(cur.getFloat(4));
				newItem.setAccount(cur.getInt(5));
				newItem.setDate(cur.getLong(6));

				if (Global.getCh() != null) {
					try {
						name = "";
						name = Global.getCh().decrypt(
								cur.getString(7));
						try {
							if (name.equals("")) {
								name = "";
							}
						} catch (NullPointerException e) {
							newItem.setMemo("");
						}
						newItem.setMemo(name);
					} catch (CryptoHelperException e) {
						newItem.setMemo(cur.getString(7));
					}
				} else {
					newItem.setMemo(cur.getString(7));
				}

				arrExpenses[iCount] = newItem;

				cur.moveToNext();
			}

			cur.close();
		}

		if(!bydate) {
			Comparator<Expense> comparator = new Comparator<Expense>() {
				public int compare(Expense object1, Expense object2) {
					return object1.getExpenseName().compareToIgnoreCase(
							object2.getExpenseName());
				}
			};
			Arrays.sort(arrExpenses, 0, arrExpenses.length, comparator);
		}

		return arrExpenses;
	}

	/**
	 * Counts every row, so the count can differ from the length of lists that filter on status.
	 */
	public int getNumAccounts() {
		String sql = "select id from accounts";
		int length = 0;
		Cursor cur = mDb.rawQuery(sql, null);

		if (cur != null) {
			length = cur.getCount();
			cur.close();
		}

		return length;
	}
	
	/**
	 * Counts all expenses, including those whose status is not 1.
	 */
	public int getNumExpenses() {
		String sql = "select id from expenses";
		int length = 0;
		Cursor cur = mDb.rawQuery(sql, null);

		if (cur != null) {
			length = cur.getCount();
			cur.close();
		}

		return length;
	}
	
	public int getNumCategories() {
		String sql = "select id from categories";
		int length = 0;
		Cursor cur = mDb.rawQuery(sql, null);

		if (cur != null) {
			length = cur.getCount();
			cur.close();
		}

		return length;
	}

	/**
	 * The SQL order is on the stored names, so the array is sorted again by decrypted name,
	 * ignoring case.
	 */
	public Account[] getAccounts() {
		String sql = "select id, name, type, startingbalance, balance, credit from accounts order by name";
		Cursor cur = mDb.rawQuery(sql, null);
		String name;
		Account[] arrAccounts = null;
		int length = 0;

		if (cur != null) {
			length = cur.getCount();
			arrAccounts = new Account[length];

			cur.moveToFirst();
			for (int iCount = 0; iCount < length; iCount++) {
				Account newItem = new Account();
				newItem.setAccountId(cur.getInt(0));

				if (Global.getCh() != null) {
					try {
						name = "";
						name = Global.getCh().decrypt(
								cur.getString(1));
						if (name.equals("")) {
							if (!cur.getString(1).equals("")) {
								name = cur.getString(1);
							}
						}
						newItem.setAccountName(name);
					} catch (CryptoHelperException e) {
						newItem.setAccountName(cur.getString(1));
					}
				} else {
					newItem.setAccountName(cur.getString(1));
				}

				newItem.setAccountType(cur.getInt(2));
				newItem.setStartingBalance(cur.getFloat(3));
				newItem.setBalance(cur.getFloat(4));
				newItem.setLimit(cur.getFloat(5));

				arrAccounts[iCount] = newItem;

				cur.moveToNext();
			}

			cur.close();
		}

		// Names read through the fallback may be null if the stored value is null; this comparator
		// calls a method on them.
		Comparator<Account> comparator = new Comparator<Account>() {
			public int compare(Account object1, Account object2) {
				return object1.getAccountName().compareToIgnoreCase(
						object2.getAccountName());
			}
		};
		Arrays.sort(arrAccounts, 0, arrAccounts.length, comparator);

		return arrAccounts;
	}

	/**
	 * Same read and sort pattern as getAccounts, for categories.
	 */
	public Category[] getCategories() {
		String sql = "select id, name, type, budget, remaining from categories order by name";
		Cursor cur = mDb.rawQuery(sql, null);
		String name;
		Category[] arrCategories = null;
		int length = 0;

		if (cur != null) {
			length = cur.getCount();
			arrCategories = new Category[length];

			cur.moveToFirst();
			for (int iCount = 0; iCount < length; iCount++) {
				Category newItem = new Category();
				newItem.setCategoryId(cur.getInt(0));

				if (Global.getCh() != null) {
					try {
						name = "";
						name = Global.getCh().decrypt(
								cur.getString(1));
						if (name.equals("")) {
							if (!cur.getString(1).equals("")) {
								name = cur.getString(1);
							}
						}
						newItem.setCategoryName(name);
					} catch (CryptoHelperException e) {
						newItem.setCategoryName(cur.getString(1));
					}
				} else {
					newItem.setCategoryName(cur.getString(1));
				}

				newItem.setCategoryType(cur.getInt(2));
				newItem.setBudget(cur.getFloat(3));
				newItem.setRemaining(cur.getFloat(4));

				arrCategories[iCount] = newItem;

				cur.moveToNext();
			}

			cur.close();
		}

		Comparator<Category> comparator = new Comparator<Category>() {
			public int compare(Category object1, Category object2) {
				return object1.getCategoryName().compareToIgnoreCase(
						object2.getCategoryName());
			}
		};
		Arrays.sort(arrCategories, 0, arrCategories.length, comparator);

		return arrCategories;
	}

	/**
	 * Loads every record decrypted under the current key, switches the global helper to the new
	 * key, and writes each record back so update methods encrypt it with that key. The reads must
	 * happen before the switch.
	 */
	public void ReEncryptDB(long newpw) {
		// -1 loads expenses from every category, but only rows with status 1, so other rows are
		// not rewritten.
		Expense[] expenses = getExpenses(-1);
		Expense expense;
		Category[] categories = getCategories();
		Category category;
		Account[] accounts = getAccounts();
		Account account;
		String originalName = "";
		String newvalue = "";
		int length = expenses.length;

		// Records are read with the old key, then written back with the new one
		Global.setCh("" + newpw);

		// updateExpense re-encrypts both the name and the memo, and it also recomputes category
		// totals.
		for (int iCount = 0; iCount < length; iCount++) {
			expense = expenses[iCount];

			originalName = expense.getExpenseName();
			newvalue = originalName;
			expense.setExpenseName(newvalue);
			updateExpense(expense);
		}

		length = categories.length;
		for (int iCount = 0; iCount < length; iCount++) {
			category = categories[iCount];
			originalName = category.getCategoryName();
			newvalue = originalName;
			category.setCategoryName(newvalue);
			updateCategory(category);
		}

		length = accounts.length;
		// Accounts are written back unchanged, so only their names get the new encryption.
		for (int iCount = 0; iCount < length; iCount++) {
			account = accounts[iCount];
			updateAccount(account);
		}

	}

}
