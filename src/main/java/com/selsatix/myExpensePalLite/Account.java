/*
 * Holds one account's identity, type code, balances, credit limit and usage totals as plain
 * mutable fields, read and written through getters and setters. The type code is 1 for
 * bank/savings and 2 for credit, and getAccountTypeName turns it into a label. The full
 * constructor leaves amount spent and transaction count at zero, so callers must set those two
 * separately.
 */
package com.selsatix.myExpensePalLite;

public class Account {
	
	private int mAccountId = 0;
	private String mAccountName = "";
	/**
	 * The type code defaults to 1, so a freshly built Account reads as a bank/savings account.
	 */
	private int mAccountType = 1;
	private float mBalance = 0;
	private float mStartingBalance = 0;
	private float mLimit = 0;
	private float mAmountSpent = 0;
	private int mNumTransactions = 0;
	
	public Account()
	{
		
	}
	
	/**
	 * Amount spent and the number of transactions are not taken here and stay at zero until their
	 * setters are called.
	 */
	public Account(int account_id, String account_name, int account_type, float starting_balance, float balance, float limit)
	{
		this.setAccountId(account_id);
		this.setAccountName(account_name);
		this.setAccountType(account_type);
		this.setStartingBalance(starting_balance);
		this.setBalance(balance);
		this.setLimit(limit);
	}
	
	public String getAccountTypeName()
	{
		String result = "";
		// Any code other than 2, including 1 and unexpected values, gets the bank label through
		// the default branch.
		switch(mAccountType)
		{
			case(1):
				result = "Bank/Savings";
				break;
			case(2):
				result = "Credit";
				break;
			default:
				result = "Bank/Savings";
				break;
		}
		return result;
	}
	
	public void setAccountId(int account_id)
	{
		mAccountId = account_id;
	}
	
	public int getAccountId()
	{
		return mAccountId;
	}
	
	public void setAccountName(String account_name)
	{
		mAccountName = account_name;
	}
	
	public String getAccountName()
	{
		return mAccountName;
	}
	
	public void setBalance(float balance)
	{
		mBalance = balance;
	}
	
	public float getBalance()
	{
		return mBalance;
	}
	
	public void setLimit(float limit)
	{
		mLimit = limit;
	}
	
	public float getLimit()
	{
		return mLimit;
	}
	
	public void setAccountType(int account_type)
	{
		mAccountType = account_type;
	}
	
	public int getAccountType()
	{
		return mAccountType;
	}
	
	public void setStartingBalance(float starting_balance)
	{
		mStartingBalance = starting_balance;
	}
	
	public float getStartingBalance()
	{
		return mStartingBalance;
	}
	
	public void setAmountSpent(float amount_spent)
	{
		mAmountSpent = amount_spent;
	}
	
	public float getAmountSpent()
	{
		return mAmountSpent;
	}
	
	public void setNumTransactions(int num_transactions)
	{
		mNumTransactions = num_transactions;
	}
	
	public int getNumTransactions()
	{
		return mNumTransactions;
	}
	
}
