/*
 * Robolectric tests of the categories tab (tab 0) and the screens it opens: adding categories and
 * expenses, the lite cap of twenty expenses, context menus, CSV export, the expense list with its
 * filter, remaining-budget arithmetic and expense sorting. Each test starts the app fresh and
 * answers the reminder with Free. Data goes in through the DBAdapter helpers, and driver.back()
 * reloads the tab before laid-out rows are read. Sorting is driven by the "expenseSort" string in
 * the "PrefFile" shared preferences.
 */
package com.selsatix.myExpensePalLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
	AppDriver driver = new AppDriver();

	/**
	 * startFree has to come first, because tab(0) reads the activity that start() built.
	 */
	private ExpandableCategories categories() {
		driver.startFree();
		return (ExpandableCategories) driver.tab(0);
	}

	private ExpandableListView list(ExpandableCategories screen) {
		return (ExpandableListView) screen.findViewById(R.id.lstExpandingCategories);
	}

	/**
	 * Reads the text of one labelled view inside a laid-out row.
	 */
	private String rowText(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * With no categories saved, only the warning row is visible, and the list, its header and the
	 * totals row are GONE.
	 */
	@Test
	public void emptyStateShowsTheWarningAndHidesTheList() {
		ExpandableCategories screen = categories();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.trCategoryWarning).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.lstExpandingCategories).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.trHeader).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.TotalsRow).getVisibility());
	}

	/**
	 * An empty name gets a toast and keeps the screen open. Type spinner position 1 is stored as
	 * category type 2, and a budget of 100 with no expenses shows 100 remaining.
	 */
	@Test
	public void addCategoryRefusesAnEmptyNameAndListsTheSavedCategory() throws Exception {
		ExpandableCategories screen = categories();
		AppDriver.click(screen, R.id.btnAddCategory);
		AddCategory add = AppDriver.follow();

		AppDriver.click(add, R.id.btnAddCategory);
		assertEquals("Please enter a category name", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		AppDriver.type(add, R.id.txtCategoryName, "Food");
		AppDriver.type(add, R.id.txtBudget, "100");
		((Spinner) add.findViewById(R.id.spnCategoryType)).setSelection(1);
		AppDriver.click(add, R.id.btnAddCategory);
		assertTrue(add.isFinishing());

		driver.back();
		assertEquals(View.GONE, screen.findViewById(R.id.trCategoryWarning).getVisibility());
		View row = AppDriver.row(list(screen), 0);
		assertEquals("Food", rowText(row, R.id.lblCategoryName));
		assertEquals(GeneralFunctions.formatCurrency(100), rowText(row, R.id.lblRemaining));
		assertEquals(2, Global.getDb().getCategories()[0].getCategoryType());
	}

	@Test
	public void addExpenseSavesUnderItsCategoryAndRemembersTheLastChoices() throws Exception {
		ExpandableCategories screen = categories();
		// The category and account go straight into the database. back() lets the tab pick them up
		// before the add screen is opened.
		int food = AppDriver.category("Food", 100, 1);
		int wallet = AppDriver.account("Wallet", 500, 1, 0);
		driver.back();

		AppDriver.click(screen, R.id.btnAddExpense);
		AddExpense add = AppDriver.follow();
		AppDriver.click(add, R.id.btnAddExpense);
		assertEquals("Please enter an expense name", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// Position 1 selects Food and Wallet, the one category and the one account added above.
		AppDriver.type(add, R.id.txtExpenseName, "Lunch");
		AppDriver.type(add, R.id.txtAmount, "30");
		((Spinner) add.findViewById(R.id.spnCategory)).setSelection(1);
		((Spinner) add.findViewById(R.id.spnAccount)).setSelection(1);
		// The date button opens a DatePickerDialog. The positive button confirms the chosen day,
		// which is checked later as day 15 of the saved date.
		AppDriver.click(add, R.id.btnSetExpenseDate);
		DatePickerDialog picker = (DatePickerDialog) AppDriver.dialog();
		picker.updateDate(2026, Calendar.JANUARY, 15);
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		AppDriver.click(add, R.id.btnAddExpense);
		assertTrue(add.isFinishing());

		driver.back();
		ExpandableListView list = list(screen);
		// Food had a budget of 100, so the 30 expense leaves 70. Expanding the group puts Lunch at
		// row 1: its empty memo shows as "N/A" and type 1 shows as "Expense".
		assertEquals(GeneralFunctions.formatCurrency(70), rowText(AppDriver.row(list, 0), R.id.lblRemaining));
		list.expandGroup(0);
		View child = AppDriver.row(list, 1);
		assertEquals("Lunch", rowText(child, R.id.lblExpenseName));
		assertEquals("N/A", rowText(child, R.id.Memo));
		assertEquals(GeneralFunctions.formatCurrency(30), rowText(child, R.id.lblAmount));
		assertEquals("Expense", rowText(child, R.id.lblExpenseType));
		// The stored milliseconds are checked twice: by day of month, and by formatting them with
		// the device's date format to compare with the date label.
		Calendar saved = GregorianCalendar.getInstance();
		saved.setTimeInMillis(Global.getDb().getExpenses(food)[0].getDate());
		assertEquals(15, saved.get(Calendar.DAY_OF_MONTH));
		assertEquals(android.text.format.DateFormat.getDateFormat(screen).format(saved.getTime()), rowText(child, R.id.lblDate));
		assertEquals(wallet, Global.getDb().getExpenses(food)[0].getAccount());

		// A second add screen starts with both spinners at position 1, the choices made last in
		// this run. Its name field suggests "Lunch" after one typed character.
		AppDriver.click(screen, R.id.btnAddExpense);
		AddExpense next = AppDriver.follow();
		assertEquals(1, ((Spinner) next.findViewById(R.id.spnCategory)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) next.findViewById(R.id.spnAccount)).getSelectedItemPosition());
		AutoCompleteTextView name = (AutoCompleteTextView) next.findViewById(R.id.txtExpenseName);
		assertEquals(1, name.getThreshold());
		assertEquals("Lunch", name.getAdapter().getItem(0));
	}

	/**
	 * Twenty expenses are put in directly. The twenty-first, tried through the add screen, gets
	 * the limit dialog, and the count stays at 20.
	 */
	@Test
	public void theLiteVersionStopsAtTwentyExpenses() throws Exception {
		ExpandableCategories screen = categories();
		for (int i = 0; i < 20; i++) {
			AppDriver.expense("Item " + i, 1, 1, -1, -1, 0);
		}
		AppDriver.click(screen, R.id.btnAddExpense);
		AddExpense add = AppDriver.follow();
		AppDriver.type(add, R.id.txtExpenseName, "One more");
		AppDriver.click(add, R.id.btnAddExpense);

		assertEquals("Expense limit reached", org.robolectric.Shadows.shadowOf(AppDriver.dialog()).getTitle().toString());
		assertEquals(20, Global.getDb().getNumExpenses());
	}

	/**
	 * Lunch (type 1, 30) and Refund (type 2, 5) both sit in Food and Wallet. That gives the
	 * numbers checked below.
	 */
	@Test
	public void categoryContextMenuViewsEditsAndDeletes() throws Exception {
		ExpandableCategories screen = categories();
		int food = AppDriver.category("Food", 100, 1);
		int wallet = AppDriver.account("Wallet", 500, 1, 0);
		AppDriver.expense("Lunch", 30, 1, food, wallet, 0);
		AppDriver.expense("Refund", 5, 2, food, wallet, 0);
		driver.back();
		ExpandableListView list = list(screen);

		// The view screen shows budget 100, remaining 100 - 30 + 5 = 75, spent 30 - 5 = 25 and two
		// expenses; type 1 reads "Expenses".
		AppDriver.longPress(AppDriver.row(list, 0), "View Category");
		AddCategory view = AppDriver.follow();
		assertEquals(GeneralFunctions.formatCurrency(100), AppDriver.text(view, R.id.txtBudget));
		assertEquals(GeneralFunctions.formatCurrency(75), AppDriver.text(view, R.id.txtRemaining));
		assertEquals("Expenses", AppDriver.text(view, R.id.txtCategoryType));
		assertEquals(GeneralFunctions.formatCurrency(25), AppDriver.text(view, R.id.txtAmountSpent));
		assertEquals("2", AppDriver.text(view, R.id.txtNumExpenses));

		AppDriver.longPress(AppDriver.row(list, 0), "Edit Category");
		AddCategory edit = AppDriver.follow();
		assertEquals("Food", AppDriver.text(edit, R.id.txtCategoryName));
		// Raising the budget to 200 gives 200 - 30 + 5 = 175 remaining.
		AppDriver.type(edit, R.id.txtBudget, "200");
		AppDriver.click(edit, R.id.btnUpdateCategory);
		driver.back();
		assertEquals(GeneralFunctions.formatCurrency(175), rowText(AppDriver.row(list, 0), R.id.lblRemaining));

		// Food's expenses are removed. Recalculating Wallet then gives 475, which is 500 - 30 + 5,
		// the balance it had before the delete.
		AppDriver.longPress(AppDriver.row(list, 0), "Delete Category Expenses");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Global.getDb().getExpenses(food).length);
		Global.getDb().calculateAccount(wallet);
		assertEquals(475f, Global.getDb().getAccount(wallet).getBalance(), 0.001);

		// Bus has no category (-1). Delete All Expenses removes it too, leaving no expenses at
		// all.
		AppDriver.expense("Dinner", 20, 1, food, -1, 0);
		AppDriver.expense("Bus", 2, 1, -1, -1, 0);
		driver.back();
		AppDriver.longPress(AppDriver.row(list, 0), "Delete All Expenses");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Global.getDb().getNumExpenses());

		// Deleting the category keeps its expense but sets that expense's category to -1. With no
		// categories left, the warning shows again.
		int kept = AppDriver.expense("Dinner", 20, 1, food, -1, 0);
		driver.back();
		AppDriver.longPress(AppDriver.row(list, 0), "Delete Category");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, Global.getDb().getNumCategories());
		assertEquals(-1, Global.getDb().getExpense(kept).getCategory());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.trCategoryWarning).getVisibility());
	}

	/**
	 * Moving Lunch out of Food restores Food to its full 100 and leaves Fun with 50 - 30 = 20.
	 */
	@Test
	public void expenseContextMenuEditsIntoAnotherCategoryAndDeletes() throws Exception {
		ExpandableCategories screen = categories();
		int food = AppDriver.category("Food", 100, 1);
		int fun = AppDriver.category("Fun", 50, 1);
		int lunch = AppDriver.expense("Lunch", 30, 1, food, -1, 0);
		driver.back();
		ExpandableListView list = list(screen);
		// With Food expanded, row 1 is Lunch.
		list.expandGroup(0);

		AppDriver.longPress(AppDriver.row(list, 1), "Edit Expense");
		AddExpense edit = AppDriver.follow();
		assertEquals("Lunch", AppDriver.text(edit, R.id.txtExpenseName));
		((Spinner) edit.findViewById(R.id.spnCategory)).setSelection(2);
		AppDriver.click(edit, R.id.btnUpdateExpense);
		assertEquals(100f, Global.getDb().getCategory(food).getRemaining(), 0.001);
		assertEquals(20f, Global.getDb().getCategory(fun).getRemaining(), 0.001);

		// Food now has no children, so the rows are Food at 0, Fun at 1 and Lunch at 2 once Fun is
		// expanded.
		driver.back();
		list.expandGroup(1);
		AppDriver.longPress(AppDriver.row(list, 2), "Delete Expense");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertNull(Global.getDb().getExpense(lunch));
	}

	/**
	 * The test writes to a real /sdcard directory created on the host, starting with no old file
	 * there.
	 */
	@Test
	public void exportCsvWritesEveryExpenseToTheCard() throws Exception {
		ExpandableCategories screen = categories();
		int food = AppDriver.category("Food", 100, 1);
		AppDriver.expense("Lunch", 30, 1, food, -1, 0);
		AppDriver.expense("Pay", 50, 2, -1, -1, 0);
		new File("/sdcard").mkdirs();
		File csv = new File("/sdcard/robotest.csv");
		csv.delete();

		// Confirming with an empty file name writes nothing.
		AppDriver.menu(screen, "Export CSV");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(csv.exists());

		AppDriver.menu(screen, "Export CSV");
		((android.widget.EditText) AppDriver.dialog().findViewById(R.id.txtExportFileName)).setText("robotest");
		// With a name given, the file gets a quoted header and then one line per expense. Type 1
		// is written as Expense and type 2 as Income, with amounts in currency format; there is no
		// line after the second expense.
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("robotest.csv has been exported to your sdcard", ShadowToast.getTextOfLatestToast());
		BufferedReader reader = new BufferedReader(new FileReader(csv));
		assertEquals("\"Expense Name\",\"Expense Type\",\"Amount\",\"Date\",\"Category\",\"Account\",\"Memo\"", reader.readLine());
		String first = reader.readLine();
		String second = reader.readLine();
		assertTrue(first, first.startsWith("\"Lunch\",\"Expense\",\"" + GeneralFunctions.formatCurrency(30) + "\""));
		assertTrue(second, second.startsWith("\"Pay\",\"Income\",\"" + GeneralFunctions.formatCurrency(50) + "\""));
		assertNull(reader.readLine());
		reader.close();
	}

	/**
	 * The list starts with both expenses: Lunch is at row 1 and its account row is GONE.
	 */
	@Test
	public void viewExpensesListsFiltersAndOpensExpenses() throws Exception {
		myExpensePalLite main = driver.startFree();
		int food = AppDriver.category("Food", 100, 1);
		int wallet = AppDriver.account("Wallet", 500, 1, 0);
		int lunch = AppDriver.expense("Lunch", 30, 1, food, wallet, 0);
		int bus = AppDriver.expense("Bus", 2, 1, -1, -1, 0);

		AppDriver.menu(main, "View Expenses");
		ViewExpenses screen = AppDriver.follow();
		ListView list = (ListView) screen.findViewById(R.id.lstExpenses);
		assertEquals(2, list.getAdapter().getCount());
		View row = AppDriver.row(list, 1);
		assertEquals("Lunch", rowText(row, R.id.lblExpenseName));
		assertEquals(View.GONE, row.findViewById(R.id.AccountRow).getVisibility());

		// Position 0 is "All". Position 1 filters the list down to Food, leaving only Lunch.
		Spinner filter = (Spinner) screen.findViewById(R.id.spnCategory);
		assertEquals("All", filter.getItemAtPosition(0));
		filter.setSelection(1);
		AppDriver.idle();
		assertEquals(1, list.getAdapter().getCount());

		// Tapping a row opens AddExpense with Mode 2 and the expense id. The long-press Edit item
		// opens the same id.
		list.performItemClick(AppDriver.row(list, 0), 0, 0);
		Intent edit = AppDriver.nextStarted();
		assertEquals(AddExpense.class.getName(), edit.getComponent().getClassName());
		assertEquals(2, edit.getIntExtra("Mode", 0));
		assertEquals(lunch, edit.getIntExtra("ExpenseId", 0));

		AppDriver.longPress(AppDriver.row(list, 0), "Edit Expense");
		assertEquals(lunch, AppDriver.nextStarted().getIntExtra("ExpenseId", 0));

		// Going back to "All" puts Bus at row 0, which is then deleted.
		filter.setSelection(0);
		AppDriver.idle();
		AppDriver.longPress(AppDriver.row(list, 0), "Delete Expense");
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertNull(Global.getDb().getExpense(bus));

		AppDriver.click(screen, R.id.btnAddExpense);
		assertEquals(AddExpense.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		AppDriver.click(screen, R.id.btnAddCategory);
		assertEquals(AddCategory.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	/**
	 * 100 - 30 - 10 + 5 = 65: expenses (type 1) subtract from the budget and incomes (type 2) add
	 * to it.
	 */
	@Test
	public void remainingIsBudgetLessExpensesPlusIncomes() {
		driver.startFree();
		int food = AppDriver.category("Food", 100, 1);
		AppDriver.expense("Lunch", 30, 1, food, -1, 0);
		AppDriver.expense("Snack", 10, 1, food, -1, 0);
		AppDriver.expense("Refund", 5, 2, food, -1, 0);
		assertEquals(65f, Global.getDb().getCategory(food).getRemaining(), 0.001);
	}

	/**
	 * The dates are 3000, 1000 and 2000. By date descending, Apples comes first and Bread last;
	 * ascending reverses that; by name gives Apples first and Cheese last.
	 */
	@Test
	public void expensesUnderACategoryFollowTheSortOption() {
		ExpandableCategories screen = categories();
		int food = AppDriver.category("Food", 100, 1);
		AppDriver.expense("Apples", 1, 1, food, -1, 3000);
		AppDriver.expense("Bread", 1, 1, food, -1, 1000);
		AppDriver.expense("Cheese", 1, 1, food, -1, 2000);
		SharedPreferences.Editor options = screen.getSharedPreferences("PrefFile", 0).edit();
		ExpandableListView list = list(screen);

		options.putString("expenseSort", "By Date Descending").commit();
		driver.back();
		assertEquals("Apples", ((Expense) list.getExpandableListAdapter().getChild(0, 0)).getExpenseName());
		assertEquals("Bread", ((Expense) list.getExpandableListAdapter().getChild(0, 2)).getExpenseName());

		// The later option changes are checked through the adapter with no back() call in between.
		options.putString("expenseSort", "By Date Ascending").commit();
		assertEquals("Bread", ((Expense) list.getExpandableListAdapter().getChild(0, 0)).getExpenseName());
		assertEquals("Apples", ((Expense) list.getExpandableListAdapter().getChild(0, 2)).getExpenseName());

		options.putString("expenseSort", "By Name").commit();
		assertEquals("Apples", ((Expense) list.getExpandableListAdapter().getChild(0, 0)).getExpenseName());
		assertEquals("Cheese", ((Expense) list.getExpandableListAdapter().getChild(0, 2)).getExpenseName());
	}

	@Test
	public void menuOpensItsScreens() {
		ExpandableCategories screen = categories();
		AppDriver.menu(screen, "Add Expense");
		assertEquals(AddExpense.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		// Help from this tab carries a "Module" extra of 100.
		AppDriver.menu(screen, "Help");
		assertEquals(100, AppDriver.nextStarted().getIntExtra("Module", 0));
		AppDriver.menu(screen, "Options");
		assertEquals(Options.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}
}
