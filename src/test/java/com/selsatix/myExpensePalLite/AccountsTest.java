/*
 * Robolectric tests of the accounts tab, run the way a user would work it. Each test starts a
 * fresh app through AppDriver, answers the unregistered reminder with Free and switches to tab 1.
 * Accounts and expenses are mostly put in directly through the DBAdapter helpers. driver.back()
 * then pauses and resumes the main screen, so the tab reloads before any row is read. Rows are
 * read from a list laid out at a fixed size, so with every group collapsed, row index n is the
 * n-th account.
 */
package com.selsatix.myExpensePalLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	AppDriver driver = new AppDriver();

	/**
	 * startFree must come first: tab(1) reads the activity that start() built, and the reminder
	 * dialog has to be gone before the tab is used.
	 */
	private ExpandableAccounts accounts() {
		driver.startFree();
		return (ExpandableAccounts) driver.tab(1);
	}

	private ExpandableListView list(ExpandableAccounts screen) {
		return (ExpandableListView) screen.findViewById(R.id.lstExpandingAccounts);
	}

	/**
	 * Reads the balance label of one laid-out row. With groups collapsed, index 0 is the first
	 * account; once a group is expanded, its expenses take the indexes after it.
	 */
	private String balanceShown(ExpandableAccounts screen, int index) {
		return ((TextView) AppDriver.row(list(screen), index).findViewById(R.id.lblBalance)).getText().toString();
	}

	/**
	 * With no accounts saved, only the warning row is visible; the list, its header and the totals
	 * row are all GONE.
	 */
	@Test
	public void emptyStateShowsTheWarningAndHidesTheList() {
		ExpandableAccounts screen = accounts();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.trAccountWarning).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.lstExpandingAccounts).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.trHeader).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.TotalsRow).getVisibility());
	}

	/**
	 * Selecting spinner position 1 shows the limit row. Saving from that position stores account
	 * type 2, checked against the database at the end.
	 */
	@Test
	public void addAccountShowsTheLimitForCreditAndListsTheSavedAccount() throws Exception {
		ExpandableAccounts screen = accounts();
		AppDriver.click(screen, R.id.btnAddAccount);
		AddAccount add = AppDriver.follow();
		assertEquals(View.GONE, add.findViewById(R.id.LimitRow).getVisibility());
		((Spinner) add.findViewById(R.id.spnAccountType)).setSelection(1);
		// Idling the looper lets the spinner's selection callback run before the limit row's
		// visibility is checked.
		AppDriver.idle();
		assertEquals(View.VISIBLE, add.findViewById(R.id.LimitRow).getVisibility());

		// An empty name is refused with a toast, and the screen stays open so the user can fix it.
		AppDriver.click(add, R.id.btnAddAccount);
		assertEquals("Please enter an account name", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		AppDriver.type(add, R.id.txtAccountName, "Visa");
		AppDriver.type(add, R.id.txtBalance, "-50");
		AppDriver.type(add, R.id.txtLimit, "1000");
		AppDriver.click(add, R.id.btnAddAccount);
		assertTrue(add.isFinishing());

		// back() reloads the tab, so the saved account appears as row 0 with the starting balance
		// of -50 formatted as currency.
		driver.back();
		assertEquals("Visa", ((TextView) AppDriver.row(list(screen), 0).findViewById(R.id.lblAccountName)).getText().toString());
		assertEquals(GeneralFunctions.formatCurrency(-50), balanceShown(screen, 0));
		Account visa = Global.getDb().getAccounts()[0];
		assertEquals(2, visa.getAccountType());
		assertEquals(1000f, visa.getLimit(), 0.001);
	}

	/**
	 * The first three accounts go straight into the database. The fourth is tried through the add
	 * screen, which answers with the limit dialog and leaves the count at 3.
	 */
	@Test
	public void theLiteVersionStopsAtThreeAccounts() throws Exception {
		ExpandableAccounts screen = accounts();
		AppDriver.account("One", 1, 1, 0);
		AppDriver.account("Two", 1, 1, 0);
		AppDriver.account("Three", 1, 1, 0);
		AppDriver.click(screen, R.id.btnAddAccount);
		AddAccount add = AppDriver.follow();
		AppDriver.type(add, R.id.txtAccountName, "Four");
		AppDriver.click(add, R.id.btnAddAccount);

		assertEquals("Account limit reached", Shadows.shadowOf(AppDriver.dialog()).getTitle().toString());
		assertEquals(3, Global.getDb().getNumAccounts());
	}

	/**
	 * Type 1 lowers the balance and type 2 raises it: 500 - 120 + 20 = 400.
	 */
	@Test
	public void expensesLowerAndIncomesRaiseTheBalance() {
		ExpandableAccounts screen = accounts();
		int bank = AppDriver.account("Bank", 500, 1, 0);
		AppDriver.expense("Rent", 120, 1, -1, bank, 0);
		AppDriver.expense("Pay", 20, 2, -1, bank, 0);
		driver.back();

		assertEquals(GeneralFunctions.formatCurrency(400), balanceShown(screen, 0));
		// Expanding group 0 puts its expenses at rows 1 and 2, after the group row at 0; Pay is
		// expected first.
		list(screen).expandGroup(0);
		assertEquals("Pay", ((TextView) AppDriver.row(list(screen), 1).findViewById(R.id.lblExpenseName)).getText().toString());
		assertEquals("Rent", ((TextView) AppDriver.row(list(screen), 2).findViewById(R.id.lblExpenseName)).getText().toString());
	}

	/**
	 * The bank (type 1) ends at 500 + 20 = 520, with 20 saved over one transaction. The card (type
	 * 2, limit 1000) has 120 spent, so 1000 - 120 = 880 credit is available. The credit row shows
	 * only for the card.
	 */
	@Test
	public void accountViewShowsSavedAmountForABankAndAvailableCreditForACard() throws Exception {
		ExpandableAccounts screen = accounts();
		int bank = AppDriver.account("Bank", 500, 1, 0);
		int card = AppDriver.account("Card", 0, 2, 1000);
		AppDriver.expense("Pay", 20, 2, -1, bank, 0);
		AppDriver.expense("Shoes", 120, 1, -1, card, 0);
		driver.back();

		// Rows 0 and 1 are the bank and the card, in the order they were added.
		AppDriver.longPress(AppDriver.row(list(screen), 0), "View Account");
		AddAccount view = AppDriver.follow();
		assertEquals("Bank/Savings", AppDriver.text(view, R.id.txtAccountType));
		assertEquals(GeneralFunctions.formatCurrency(520), AppDriver.text(view, R.id.txtBalance));
		assertEquals("Amount Saved", AppDriver.text(view, R.id.lblAmountSpent));
		assertEquals(GeneralFunctions.formatCurrency(20), AppDriver.text(view, R.id.txtAmountSpent));
		assertEquals("1", AppDriver.text(view, R.id.txtNumTransactions));
		assertEquals(View.GONE, view.findViewById(R.id.trCreditRow).getVisibility());

		AppDriver.longPress(AppDriver.row(list(screen), 1), "View Account");
		view = AppDriver.follow();
		assertEquals("Credit", AppDriver.text(view, R.id.txtAccountType));
		assertEquals("Amount Spent", AppDriver.text(view, R.id.lblAmountSpent));
		assertEquals(GeneralFunctions.formatCurrency(120), AppDriver.text(view, R.id.txtAmountSpent));
		assertEquals(GeneralFunctions.formatCurrency(1000), AppDriver.text(view, R.id.txtLimit));
		assertEquals(GeneralFunctions.formatCurrency(880), AppDriver.text(view, R.id.txtAvailableCredit));
		assertEquals(View.VISIBLE, view.findViewById(R.id.trCreditRow).getVisibility());
	}

	/**
	 * The balance starts at 500 - 120 = 380. Saving the edit without changes must not apply the
	 * Rent expense a second time, so the balance stays at 380.
	 */
	@Test
	public void editSavedUnchangedKeepsTheBalance() throws Exception {
		ExpandableAccounts screen = accounts();
		int bank = AppDriver.account("Bank", 500, 1, 0);
		AppDriver.expense("Rent", 120, 1, -1, bank, 0);
		driver.back();
		assertEquals(GeneralFunctions.formatCurrency(380), balanceShown(screen, 0));

		AppDriver.longPress(AppDriver.row(list(screen), 0), "Edit Account");
		AddAccount edit = AppDriver.follow();
		assertEquals("Bank", AppDriver.text(edit, R.id.txtAccountName));
		AppDriver.click(edit, R.id.btnUpdateAccount);
		assertTrue(edit.isFinishing());
		driver.back();
		assertEquals(GeneralFunctions.formatCurrency(380), balanceShown(screen, 0));
	}

	/**
	 * Covers all three destructive menu items, each confirmed with the dialog's positive button.
	 */
	@Test
	public void accountContextMenuDeletesExpensesAndAccounts() {
		ExpandableAccounts screen = accounts();
		int bank = AppDriver.account("Bank", 500, 1, 0);
		AppDriver.expense("Rent", 120, 1, -1, bank, 0);
		AppDriver.expense("Pay", 20, 2, -1, bank, 0);
		driver.back();

		// Both expenses go, and the shown balance stays at 400, the value it had before the
		// delete.
		AppDriver.longPress(AppDriver.row(list(screen), 0), "Delete Account Expenses");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Global.getDb().getNumExpenses());
		assertEquals(GeneralFunctions.formatCurrency(400), balanceShown(screen, 0));

		// Bus has no account (-1). Delete All Expenses removes it along with Rent, and the balance
		// moves from 400 to 300 because of the 100 Rent.
		AppDriver.expense("Rent", 100, 1, -1, bank, 0);
		AppDriver.expense("Bus", 2, 1, -1, -1, 0);
		driver.back();
		AppDriver.longPress(AppDriver.row(list(screen), 0), "Delete All Expenses");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Global.getDb().getNumExpenses());
		assertEquals(GeneralFunctions.formatCurrency(300), balanceShown(screen, 0));

		int kept = AppDriver.expense("Rent", 100, 1, -1, bank, 0);
		driver.back();
		// Deleting the account keeps its expense but sets that expense's account to -1. With no
		// accounts left, the empty-state warning comes back.
		AppDriver.longPress(AppDriver.row(list(screen), 0), "Delete Account");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Global.getDb().getNumAccounts());
		assertEquals(-1, Global.getDb().getExpense(kept).getAccount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.trAccountWarning).getVisibility());
	}

	/**
	 * Edit Expense is only checked through the intent it starts, which is not followed. That keeps
	 * the accounts screen in front for the delete that comes next.
	 */
	@Test
	public void expenseContextMenuEditsAndDeletes() throws Exception {
		ExpandableAccounts screen = accounts();
		int bank = AppDriver.account("Bank", 500, 1, 0);
		int rent = AppDriver.expense("Rent", 120, 1, -1, bank, 0);
		driver.back();
		// With group 0 expanded, row 1 is the Rent expense under Bank.
		list(screen).expandGroup(0);

		AppDriver.longPress(AppDriver.row(list(screen), 1), "Edit Expense");
		Intent edit = AppDriver.nextStarted();
		assertEquals(AddExpense.class.getName(), edit.getComponent().getClassName());
		assertEquals(rent, edit.getIntExtra("ExpenseId", 0));

		// Deleting the only expense brings the shown balance back to the starting 500.
		AppDriver.longPress(AppDriver.row(list(screen), 1), "Delete Expense");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertNull(Global.getDb().getExpense(rent));
		assertEquals(GeneralFunctions.formatCurrency(500), balanceShown(screen, 0));
	}

	/**
	 * Each item's started intent is checked by class name. Help is actually opened, so its visible
	 * text can be searched.
	 */
	@Test
	public void menuOpensItsScreens() {
		ExpandableAccounts screen = accounts();
		AppDriver.menu(screen, "Add Account");
		assertEquals(AddAccount.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		AppDriver.menu(screen, "Add Expense");
		assertEquals(AddExpense.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		AppDriver.menu(screen, "Help");
		ViewHelp help = AppDriver.open(ViewHelp.class, AppDriver.nextStarted());
		assertTrue(AppDriver.textOf(help).contains("Accounts lists your bank"));
		AppDriver.menu(screen, "Options");
		assertEquals(Options.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}
}
