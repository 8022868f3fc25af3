/*
 * Holds one income or expense record in memory: plain fields with getters and setters, plus
 * category and account ids that are turned into display names by a database lookup. The stored
 * Context is used only for those lookups, and each lookup opens its own DBAdapter through
 * GeneralFunctions.getDBAdapter and closes it before returning.
 */
package com.selsatix.myExpensePalLite;

import android.content.Context;

public class Expense {

	private Context mContext = null;
	
	private int mExpenseId 		= 0;
	private String mExpenseName = "";
	private String mMemo = "";
	private int mCategory = -1;
	/**
	 * The previous category and account start at -1 and are set only through their setters, never
	 * by either constructor.
	 */
	private int mPreviousCategory = -1;
	private int mPreviousAccount = -1;
	/**
	 * Type 1 is shown as "Expense" and 2 as "Income" by getExpenseTypeName; the default is 1.
	 */
	private int mExpenseType = 1;
	private int mAccount 	= 0;
	private float mAmount 	= 0;
	private long mDate = 0;

	/**
	 * The int date is widened to long by setDate. The previous category and account keep their -1
	 * defaults.
	 */
	public Expense(Context ctx, int id, int category, String expenseName, int expenseType, 
			float amount, int account, int date, String memo) 
	{
		mContext = ctx;
		
		// Initialise variables to passed values
		setExpenseId(id);
		setCategory(category);
		setExpenseName(expenseName);
		setExpenseType(expenseType);
		setAmount(amount);
		setAccount(account);
		setDate(date);
		setMemo(memo);
	}
	
	/**
	 * Leaves every field at its default: category -1, type 1, account 0, amount 0, date 0 and
	 * empty name and memo.
	 */
	public Expense(Context ctx) {
		mContext = ctx;
	}
	
	public void setExpenseId(int expenseid) {
		this.mExpenseId = expenseid;
	}

	public int getExpenseId() {
		return mExpenseId;
	}
	
	public void setExpenseType(int expensetype) {
		this.mExpenseType = expensetype;
	}
	
	public int getExpenseType() {
		return mExpenseType;
	}
	
	public String getExpenseTypeName() {
		String strExpenseTypeName = "Expense";
		
		// Any value other than 2, for example 0 or 3, keeps the "Expense" label.
		switch (mExpenseType) {
		    case 1:  strExpenseTypeName = "Expense";
		             break;
		    case 2:  strExpenseTypeName = "Income";
		             break;
		}

		return strExpenseTypeName;	
	}
	
	/**
	 * Opens a new adapter on every call and closes it only if it opened. The result falls back to
	 * "No Category" when the adapter is not open or getCategory returns null for mCategory.
	 */
	public String getCategoryName() {
		String strCategoryName = "No Category";
		
		DBAdapter db = GeneralFunctions.getDBAdapter(mContext);
		if (db != null) {
			if (db.isOpen()) {
				Category category = db.getCategory(mCategory);
				if (category != null) {
					strCategoryName = category.getCategoryName();
				}
				db.close();
			}
		}
		
		return strCategoryName;
	}
	
	/**
	 * Works like getCategoryName, with getAccount and "No Account" as the fallback.
	 */
	public String getAccountName() {
		String strAccountName = "No Account";
		
		DBAdapter db = GeneralFunctions.getDBAdapter(mContext);
		if (db != null) {
			if (db.isOpen()) {
				Account account = db.getAccount(mAccount);
				if (account != null) {
					strAccountName = account.getAccountName();
				}
				db.close();
			}
		}
		
		return strAccountName;
	}
	
	public void setExpenseName(String expensename) {
		this.mExpenseName = expensename;
	}

	public String getExpenseName() {
		return mExpenseName;
	}
	
	public void setCategory(int category) {
		this.mCategory = category;
	}
	
	public int getCategory() {	
		return mCategory;
	}
	
	public void setAccount(int account) {
		this.mAccount = account;
	}
	
	public int getAccount() {
		return mAccount;
	}

	public void setAmount(float amount) {
		this.mAmount = amount;
	}
	
	public float getAmount() {
		return mAmount;
	}

	public void setDate(long date) {
		this.mDate = date;
	}
	
	public long getDate() {
		return mDate;
	}
	
	public void setPreviousCategory(int previouscategory) {
		this.mPreviousCategory = previouscategory;
	}
	
	public int getPreviousCategory() {
		return mPreviousCategory;
	}
	
	public void setPreviousAccount(int previousaccountid) {
		this.mPreviousAccount = previousaccountid;
	}
	
	public int getPreviousAccount() {
		return mPreviousAccount;
	}
	
	public void setMemo(String memo) {
		this.mMemo = memo;
	}

	public String getMemo() {
		return mMemo;
	}
}
