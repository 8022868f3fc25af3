/*
 * Robolectric tests of what happens at app start and of the data that outlives a start. First
 * start creates the protected preferences file, which can be read back with PIN "1234" but not
 * with another PIN. It also shows the unregistered reminder and the two tabs. Other tests cover
 * registration, the about screen, recreating deleted preferences, upgrading an older database and
 * keeping names encrypted on disk. AppDriver.start resets Global.preferences and Global.values, so
 * a second start reads only what was saved.
 */
package com.selsatix.myExpensePalLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	AppDriver driver = new AppDriver();

	@Test
	public void firstStartCreatesProtectedPreferencesAndShowsTheLiteReminderAndTabs() {
		// start() leaves the reminder dialog open, so it can be inspected below.
		myExpensePalLite main = driver.start();

		assertTrue(FileUtils.preferencesExist(main));
		// The same file must be unreadable under the wrong PIN, which gives null, and readable
		// under the PIN the first start used.
		assertNull(Global.loadPreferences(main, "4321"));
		assertNotNull(Global.loadPreferences(main, "1234"));
		assertEquals("myExpensePal Unregistered", main.getTitle().toString());

		AlertDialog reminder = AppDriver.dialog();
		assertEquals("myExpensePal Lite", ((TextView) reminder.findViewById(R.id.alertTitle)).getText().toString());
		assertEquals("Register", reminder.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Free", reminder.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// Tab 0 holds the categories screen and tab 1 the accounts screen.
		assertEquals(2, driver.tabs().getTabWidget().getTabCount());
		assertTrue(driver.tab(0) instanceof ExpandableCategories);
		assertTrue(driver.tab(1) instanceof ExpandableAccounts);
	}

	@Test
	public void registerStoresTheEmailAndTheNextStartOffersActivate() throws Exception {
		driver.start();
		// The reminder's positive button, Register, leads to the Registration screen.
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		Registration registration = AppDriver.follow();

		// An empty email is refused: the screen stays open, a toast appears, and the stored email
		// is still "".
		registration.findViewById(R.id.btnSubmit).performClick();
		assertFalse(registration.isFinishing());
		assertEquals("Enter an email address", ShadowToast.getTextOfLatestToast());
		assertEquals("", Global.preferences.getEmail());

		((EditText) registration.findViewById(R.id.txtEmail)).setText("user@example.com");
		registration.findViewById(R.id.btnSubmit).performClick();
		assertTrue(registration.isFinishing());

		// A second start() drops Global.preferences, so the email checked next has to come from
		// the file on disk. With an email stored, the reminder's positive button reads Activate
		// and opens Options.
		myExpensePalLite main = driver.start();
		assertEquals("user@example.com", Global.loadPreferences(main, "1234").getEmail());
		assertEquals("Activate", AppDriver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Options.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	/**
	 * An unregistered app opens About from the main menu, and the lite text is found among the
	 * views that are shown.
	 */
	@Test
	public void aboutShowsTheLiteLayoutWhenUnregistered() throws Exception {
		myExpensePalLite main = driver.startFree();
		AppDriver.menu(main, "About");
		ViewAbout about = AppDriver.follow();
		assertNotNull(about.findViewById(android.R.id.content));
		assertTrue(AppDriver.textOf(about).contains("myExpensePal Lite"));
	}

	/**
	 * The preferences file is deleted and the database reference cleared. Opening ExpenseCrypt
	 * must then write the file again.
	 */
	@Test
	public void expenseCryptCreatesMissingPreferences() {
		myExpensePalLite main = driver.startFree();
		FileUtils.deletePreferences(main);
		assertFalse(FileUtils.preferencesExist(main));
		Global.setDb((DBAdapter) null);

		AppDriver.open(ExpenseCrypt.class, new Intent());
		assertTrue(FileUtils.preferencesExist(main));
	}

	/* an update of the app finds the database at an older version */
	private void reopenAtVersion(int version, String... statements) {
		Global.getDb().close();
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(AppDriver.app().getDatabasePath("myExpensePal").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (String statement : statements) raw.execSQL(statement);
		raw.setVersion(version);
		raw.close();
		driver.startFree();
	}

	/**
	 * At version 7 the memo survives the upgrade. At version 1 the expenses table is rebuilt
	 * without a memo column and holds one plain-text row, Bus, with category -1. That row must be
	 * readable after the upgrade, which getExpenses(-1) checks.
	 */
	@Test
	public void anUpgradeKeepsExpensesMemosAndOldTables() {
		driver.startFree();
		int lunch = AppDriver.expense("Lunch", 12, 1, -1, -1, 0);
		Expense expense = Global.getDb().getExpense(lunch);
		expense.setMemo("with Sam");
		Global.getDb().updateExpense(expense);
		reopenAtVersion(7);
		assertEquals("with Sam", Global.getDb().getExpense(lunch).getMemo());

		reopenAtVersion(1, "drop table expenses",
				"create table expenses (id integer primary key autoincrement, category integer, name text not null, type integer, amount float, account integer, date integer)",
				"insert into expenses (category, name, type, amount, account, date) values (-1, 'Bus', 1, 2.5, -1, 0)");
		Expense[] expenses = Global.getDb().getExpenses(-1);
		assertEquals(1, expenses.length);
		assertEquals("Bus", expenses[0].getExpenseName());
	}

	/**
	 * The name read from the raw file must differ from the plain name, while DBAdapter still
	 * returns the plain name, so names are decrypted on every read.
	 */
	@Test
	public void namesAreStoredEncryptedAndReadBackPlain() {
		driver.startFree();
		DBAdapter db = Global.getDb();
		Category category = db.getCategory(db.addCategory());
		category.setCategoryName("Groceries");
		db.updateCategory(category);

		String stored = AppDriver.storedCategoryName();
		assertNotEquals("Groceries", stored);
		assertEquals("Groceries", db.getCategory(category.getCategoryId()).getCategoryName());
	}
}
