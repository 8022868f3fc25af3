package com.selsatix.myExpensePalLite;

public class Category {
	private int mCategoryId = 0;
	private String mCategoryName = "";
	/**
	 * mCategoryType = 1 for expenses or 2 for savings
	 */
	private int mCategoryType = 1;
	private float mBudget = 0;
	private float mRemaining = 0;
	private int mNumTransactions = 0;

	public Category() {

	}

	/**
	 * The transaction count is not set here and stays 0.
	 */
	public Category(int id, String name, int type, float budget, float remaining) {
		setCategoryId(id);
		setCategoryName(name);
		setCategoryType(type);
		setBudget(budget);
		setRemaining(remaining);
	}

	/**
	 * @param budget
	 *            the mBudget to set
	 */
	public void setBudget(float budget) {
		mBudget = budget;
	}

	/**
	 * @return the mBudget
	 */
	public float getBudget() {
		return mBudget;
	}

	/**
	 * @param categoryId
	 *            the mCategoryId to set
	 */
	public void setCategoryId(int categoryId) {
		mCategoryId = categoryId;
	}

	/**
	 * @return the mCategoryId
	 */
	public int getCategoryId() {
		return mCategoryId;
	}

	/**
	 * @param categoryName
	 *            the mCategoryName to set
	 */
	public void setCategoryName(String categoryName) {
		mCategoryName = categoryName;
	}

	/**
	 * @return the mCategoryName
	 */
	public String getCategoryName() {
		return mCategoryName;
	}

	/**
	 * @param categoryType
	 *            the mCategoryType to set. 1 for expenses and 2 for savings
	 */
	public void setCategoryType(int categoryType) {
		mCategoryType = categoryType;
	}

	/**
	 * @return the mCategoryType where 1 = expenses and 2 = savings.
	 */
	public int getCategoryType() {
		return mCategoryType;
	}

	/**
	 * @return the mCategoryType name ie. Expenses or Savings
	 */
	public String getCategoryTypeName() {
		// Any type other than 1 or 2 is named "Expenses", the same as type 1.
		String temp = "Expenses";
		switch (mCategoryType) {
		case 1:
			temp = "Expenses";
			break;
		case 2:
			temp = "Savings";
			break;
		}
		return temp;
	}

	/**
	 * @param remaining
	 *            the mRemaining to set
	 */
	public void setRemaining(float remaining) {
		mRemaining = remaining;
	}

	/**
	 * @return the mRemaining
	 */
	public float getRemaining() {
		return mRemaining;
	}

	/**
	 * @param numTransactions
	 *            the mNumTransactions to set
	 */
	public void setNumTransactions(int numTransactions) {
		mNumTransactions = numTransactions;
	}

	/**
	 * @return the mNumTransactions
	 */
	public int getNumTransactions() {
		return mNumTransactions;
	}
}
