package com.selsatix.myExpensePalLite;

/**
 * Values remembered while the app runs: the category and account of the last saved expense,
 * -1 until one is set.
 */
public class StoredValues {
	/**
	 * Kept in memory only; a new instance starts back at -1.
	 */
	private int mLastCategory = -1;
	private int mLastAccount = -1;

	public void setLastCategory(int categoryid) {
		mLastCategory = categoryid;
	}

	public int getLastCategory() {
		return mLastCategory;
	}

	public void setLastAccount(int accountid) {
		mLastAccount = accountid;
	}

	public int getLastAccount() {
		return mLastAccount;
	}
}
