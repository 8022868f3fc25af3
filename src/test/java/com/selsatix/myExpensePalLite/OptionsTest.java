/*
 * Drives the Options preference screen the way a user would: it opens the screen from the first
 * tab's menu, taps rows and confirms their dialogs. It then checks the row summaries, the values
 * written to the PrefFile preferences or to Global, and how a restarted main screen behaves. Every
 * test begins with driver.startFree(), and most restart the app after changing an option to see it
 * take effect; driver.start() is used where a PIN prompt is expected. The helpers build on each
 * other: enter and pick first tap the row so its dialog is open, then fill it in or choose from
 * it.
 */
package com.selsatix.myExpensePalLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own driver.
	 */
	AppDriver driver = new AppDriver();

	/**
	 * Opens Options through the menu of whichever activity is tab 0 and returns the screen that
	 * the menu item started.
	 */
	private Options options() throws Exception {
		AppDriver.menu(driver.tab(0), "Options");
		return AppDriver.follow();
	}

	/* taps the preference with that key, as the user taps its row */
	private void tap(Options options, String key) {
		PreferenceScreen screen = options.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		// Scans the rows of the root adapter in their shown order and clicks the first row whose
		// key matches, passing its position as both position and id.
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				screen.onItemClick(options.getListView(), null, i, i);
				// Runs queued main-thread work so the preference's dialog or change is in place
				// before the caller goes on.
				AppDriver.idle();
				return;
			}
		}
		// Reached only when no row carries the key, so a preference missing from the screen fails
		// the test here rather than at a later, less clear assertion.
		throw new AssertionError("no preference " + key);
	}

	/**
	 * The tap must come first because the edit text belongs to the dialog it opens; the positive
	 * button then saves the text through the preference, as a user's OK would.
	 */
	private void enter(Options options, String key, String text) {
		tap(options, key);
		((EditTextPreference) options.findPreference(key)).getEditText().setText(text);
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Opens a list preference's dialog and selects an entry by the label the user reads.
	 */
	private void pick(Options options, String key, String entry) {
		tap(options, key);
		AppDriver.choose(entry);
	}

	private CharSequence summary(Options options, String key) {
		return options.findPreference(key).getSummary();
	}

	/**
	 * The shared preferences file that these tests read options back from; mode 0 is private.
	 */
	private SharedPreferences prefFile() {
		return AppDriver.app().getSharedPreferences("PrefFile", 0);
	}

	/**
	 * Fails unless the dialog on top is the PIN prompt, then types the PIN and presses OK; the
	 * main looper is then advanced 50 ms so work posted up to that far ahead also runs before the
	 * caller asserts.
	 */
	private void enterPin(String pin) {
		AlertDialog ask = AppDriver.dialog();
		assertEquals("Enter PIN", shadowOf(ask).getTitle().toString());
		((EditText) ask.findViewById(R.id.txtPIN)).setText(pin);
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Text of the name view in the first row of an expandable list, used to read what a tab shows
	 * once it is unlocked.
	 */
	private String groupName(Activity tab, int listId, int nameId) {
		return ((TextView) AppDriver.row((ExpandableListView) tab.findViewById(listId), 0).findViewById(nameId)).getText().toString();
	}

	@Test
	public void aRejectedKeyIsStoredAsInvalidAndTheAppStaysUnregistered() throws Exception {
		driver.startFree();
		Options options = options();
		// A nine-digit key the app does not accept: the summary reports it and the stored key
		// reads -1.
		enter(options, "key", "123456789");
		assertEquals("Invalid key, enter another key", summary(options, "key"));
		assertEquals(-1L, Global.preferences.getKey());

		// A restart still reads -1 and shows an unregistered title.
		myExpensePalLite main = driver.startFree();
		assertEquals(-1L, Global.preferences.getKey());
		assertEquals("myExpensePal Unregistered", main.getTitle().toString());
	}

	@Test
	public void emailIsStoredInTheProtectedPreferences() throws Exception {
		myExpensePalLite main = driver.startFree();
		Options options = options();
		enter(options, "email", "me@example.com");
		assertEquals("me@example.com", summary(options, "email"));
		// Opening with 1234 while no PIN is set shows the email was written into the preferences
		// that loadPreferences returns.
		assertEquals("me@example.com", Global.loadPreferences(main, "1234").getEmail());
	}

	@Test
	public void aPinReEncryptsTheDataAndIsAskedAtTheNextStart() throws Exception {
		driver.startFree();
		AppDriver.category("Food", 100, 1);
		int bank = AppDriver.account("Bank", 500, 1, 0);
		AppDriver.expense("Rent", 120, 1, -1, bank, 0);
		driver.tab(1);
		// Raw stored form of the category name under the default PIN, kept to compare against
		// after the PIN changes.
		String underDefault = AppDriver.storedCategoryName();
		Options options = options();
		tap(options, "requirePin");
		// requirePin is tapped before the PIN is entered.
		enter(options, "pin", "5678");

		String underPin = AppDriver.storedCategoryName();
		// The stored text changed, yet the database still reads Food and the Bank balance is 500
		// less the 120 rent, 380, so the rows were rewritten under the new PIN rather than lost.
		assertNotEquals(underDefault, underPin);
		assertEquals("Food", Global.getDb().getCategories()[0].getCategoryName());
		Global.getDb().calculateAccounts();
		assertEquals(380f, Global.getDb().getAccount(bank).getBalance(), 0.001);
		// Building a Preferences object must not rewrite the data: the stored name stays as it was
		// under the PIN.
		new Preferences();
		assertEquals(underPin, AppDriver.storedCategoryName());
		// The preferences now open only with the new PIN.
		assertNull(Global.loadPreferences(options, "1234"));
		assertNotNull(Global.loadPreferences(options, "5678"));

		// driver.start, unlike startFree, leaves the PIN prompt up; the tab host stays hidden
		// after a wrong PIN and shows after the right one.
		myExpensePalLite main = driver.start();
		assertEquals(View.GONE, main.getTabHost().getVisibility());
		enterPin("1111");
		assertEquals(View.GONE, main.getTabHost().getVisibility());
		enterPin("5678");
		assertEquals(View.VISIBLE, main.getTabHost().getVisibility());
		assertEquals("Food", groupName(driver.tab(0), R.id.lstExpandingCategories, R.id.lblCategoryName));

		// Tapping requirePin again turns it off, brings the stored text back to its default form
		// and makes the preferences readable with 1234 again.
		options = options();
		tap(options, "requirePin");
		assertEquals(underDefault, AppDriver.storedCategoryName());
		assertNotNull(Global.loadPreferences(options, "1234"));
	}

	@Test
	public void theAppClosesAfterMaxPinAttempts() throws Exception {
		driver.startFree();
		Options options = options();
		tap(options, "requirePin");
		enter(options, "pin", "5678");
		// With the limit at 2, the first wrong PIN leaves the screen running and the second
		// finishes it.
		enter(options, "maxPinAttempts", "2");

		myExpensePalLite main = driver.start();
		enterPin("1111");
		assertFalse(main.isFinishing());
		enterPin("2222");
		assertTrue(main.isFinishing());
	}

	@Test
	public void maxPinAttemptsKeepsPositiveNumbersAndFallsBackToThree() throws Exception {
		driver.startFree();
		Options options = options();
		tap(options, "requirePin");
		enter(options, "maxPinAttempts", "5");
		assertEquals(5, prefFile().getInt("maxPinAttempts", 0));
		assertEquals("5", summary(options, "maxPinAttempts"));
		// Zero, a negative number and non-numeric text each fall back to 3; the input is passed as
		// the assertion message so a failure names it.
		for (String fallback : new String[] {"0", "-2", "abc"}) {
			enter(options, "maxPinAttempts", fallback);
			assertEquals(fallback, 3, prefFile().getInt("maxPinAttempts", 0));
		}
		assertEquals("3", summary(options, "maxPinAttempts"));
	}

	@Test
	public void defaultTabOrdersTheTabsAndTheCustomBar() throws Exception {
		driver.startFree();
		Options options = options();
		// With Accounts as the default, tab 0 is the accounts screen, the custom bar lists
		// Accounts first, and only two tabs are built.
		pick(options, "defaultTab", "Accounts");
		assertEquals("Accounts", summary(options, "defaultTab"));

		myExpensePalLite main = driver.startFree();
		assertTrue(driver.tab(0) instanceof ExpandableAccounts);
		assertEquals("Accounts", AppDriver.text(main, R.id.tvTabOneActive));
		assertEquals("Categories", AppDriver.text(main, R.id.tvTabTwoInactive));
		assertEquals(2, driver.tabs().getTabWidget().getTabCount());

		((android.widget.RadioButton) main.findViewById(R.id.topSecond)).performClick();
		assertEquals(1, driver.tabs().getCurrentTab());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tvTabTwoActive).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tvTabOneActive).getVisibility());

		options = options();
		// Back on Categories, there are three tabs again with the categories screen first.
		pick(options, "defaultTab", "Categories");
		driver.startFree();
		assertEquals(3, driver.tabs().getTabWidget().getTabCount());
		assertTrue(driver.tab(0) instanceof ExpandableCategories);
	}

	@Test
	public void sortTypeOrdersExpensesUnderEachAccount() throws Exception {
		driver.startFree();
		int bank = AppDriver.account("Bank", 100, 1, 0);
		// Apples gets 2000 and Bread 1000 as the last argument; ascending date order puts Bread
		// first and descending puts Apples first.
		AppDriver.expense("Apples", 1, 1, -1, bank, 2000);
		AppDriver.expense("Bread", 1, 1, -1, bank, 1000);
		Options options = options();
		pick(options, "expenseSort", "By Date Ascending");
		assertEquals("By Date Ascending", prefFile().getString("expenseSort", ""));

		ExpandableAccounts accounts = (ExpandableAccounts) driver.tab(1);
		ExpandableListView list = (ExpandableListView) accounts.findViewById(R.id.lstExpandingAccounts);
		assertEquals("Bread", ((Expense) list.getExpandableListAdapter().getChild(0, 0)).getExpenseName());
		// The same list, with no restart, reflects the new order.
		pick(options, "expenseSort", "By Date Descending");
		assertEquals("Apples", ((Expense) list.getExpandableListAdapter().getChild(0, 0)).getExpenseName());
	}

	@Test
	public void includeTotalsShowsTheSummedAmountOnBothTabs() throws Exception {
		driver.startFree();
		int food = AppDriver.category("Food", 100, 1);
		AppDriver.category("Fun", 50, 1);
		int bank = AppDriver.account("Bank", 500, 1, 0);
		AppDriver.expense("Lunch", 30, 1, food, bank, 0);
		Options options = options();
		// Worked totals: categories remaining is 100 plus 50 budgeted less the 30 lunch, which is
		// 120; accounts is the 500 opening balance less 30, which is 470.
		pick(options, "totalsRow", "Yes");
		assertEquals("Yes", summary(options, "totalsRow"));

		driver.startFree();
		Activity categories = driver.tab(0);
		assertEquals(View.VISIBLE, categories.findViewById(R.id.TotalsRow).getVisibility());
		assertEquals(GeneralFunctions.formatCurrency(120), AppDriver.text(categories, R.id.lblRemaining));
		Activity accounts = driver.tab(1);
		assertEquals(View.VISIBLE, accounts.findViewById(R.id.TotalsRow).getVisibility());
		assertEquals(GeneralFunctions.formatCurrency(470), AppDriver.text(accounts, R.id.lblRemaining));
	}

	@Test
	public void helpOpensEachScreensTextAndTheLiteAboutOtherwise() throws Exception {
		driver.startFree();
		// Each screen's Help opens its own text, checked by a phrase from it.
		AppDriver.menu(driver.tab(0), "Help");
		assertTrue(AppDriver.textOf(AppDriver.follow()).contains("Categories lists your budget categories"));
		AppDriver.click(driver.tab(0), R.id.btnAddCategory);
		AppDriver.menu(AppDriver.follow(), "Help");
		assertTrue(AppDriver.textOf(AppDriver.follow()).contains("Enter the category name"));
		AppDriver.click(driver.tab(1), R.id.btnAddAccount);
		AppDriver.menu(AppDriver.follow(), "Help");
		assertTrue(AppDriver.textOf(AppDriver.follow()).contains("Enter the account name"));
		AppDriver.click(driver.tab(0), R.id.btnAddExpense);
		AppDriver.menu(AppDriver.follow(), "Help");
		assertTrue(AppDriver.textOf(AppDriver.follow()).contains("Enter the expense name"));
		AppDriver.menu(driver.main.get(), "View Expenses");
		AppDriver.menu(AppDriver.follow(), "Help");
		assertTrue(AppDriver.textOf(AppDriver.follow()).contains("View Expenses lists every expense"));

		// A module number with no help of its own, with isLite set, falls back to the Lite about
		// text.
		ViewHelp unknown = AppDriver.open(ViewHelp.class, new Intent().putExtra("Module", 999).putExtra("isLite", true));
		assertTrue(AppDriver.textOf(unknown).contains("myExpensePal Lite keeps"));
	}
}
