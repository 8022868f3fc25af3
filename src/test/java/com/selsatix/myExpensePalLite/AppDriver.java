package com.selsatix.myExpensePalLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user does: starts the launcher activity as a fresh process would, follows
 * the activities it starts, presses dialog buttons and chooses context menu items.
 */
public class AppDriver {
	/**
	 * Set by start(); the instance methods need it, the static helpers don't.
	 */
	public ActivityController<myExpensePalLite> main;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/* a fresh process: static state as the class loader leaves it, then the launcher */
	public myExpensePalLite start() {
		// Null preferences and a new StoredValues stand for a fresh process; ShadowDialog.reset
		// drops the last start's dialogs so dialog() sees only this one.
		Global.preferences = null;
		Global.values = new StoredValues();
		ShadowDialog.reset();
		// setup() runs the launcher through create, start and resume.
		main = Robolectric.buildActivity(myExpensePalLite.class).setup();
		idle();
		return main.get();
	}

	/* starts the app and answers the unregistered reminder with Free */
	public myExpensePalLite startFree() {
		start();
		// BUTTON_NEGATIVE is the reminder's Free button.
		press(AlertDialog.BUTTON_NEGATIVE);
		return main.get();
	}

	public static void idle() {
		// Runs work posted to the main looper, so handler-driven UI changes land before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public TabHost tabs() {
		return main.get().getTabHost();
	}

	public Activity tab(int index) {
		tabs().setCurrentTab(index);
		idle();
		return main.get().getLocalActivityManager().getCurrentActivity();
	}

	/* the main screen comes to the front again, so the current tab resumes */
	public void back() {
		// Pause then resume makes the current tab refresh from the database.
		main.pause().resume();
		idle();
	}

	public static Intent nextStarted() {
		idle();
		// Takes the intent off the queue; each call returns the next one, or null when none is
		// left.
		return shadowOf(app()).getNextStartedActivity();
	}

	/* starts the activity that was asked for last, as the system would */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow() throws Exception {
		Intent intent = nextStarted();
		// The cast is unchecked, so a wrong type fails at the caller's assignment, not here.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setClass changes the given intent, so an intent aimed at any class opens type.
		T activity = Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
		idle();
		return activity;
	}

	public static AlertDialog dialog() {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// null when the latest dialog is not an AlertDialog or is dismissed; press and choose then
		// throw NullPointerException.
		return (dialog instanceof AlertDialog && dialog.isShowing()) ? (AlertDialog) dialog : null;
	}

	public static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/* a long press on a row, then the context menu item with that title */
	public static void longPress(View row, String item) {
		row.performLongClick();
		choose(item);
	}

	/* picks the list item with that title in the dialog in front */
	public static void choose(String item) {
		AlertDialog menu = dialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Matched by exact title against the adapter item's text.
			if (items.getItem(i).toString().equals(item)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/* opens the options menu and chooses the item with that title */
	public static void menu(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		// A fresh RoboMenu filled by the activity, then the item goes through onMenuItemSelected
		// as a panel choice would.
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/* every text the activity shows, one per line */
	public static String textOf(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// Views not VISIBLE are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
		}
	}

	/* data put in through the app's own DBAdapter, as its screens do */
	public static int category(String name, float budget, int type) {
		DBAdapter db = Global.getDb();
		Category category = db.getCategory(db.addCategory());
		category.setCategoryName(name);
		category.setBudget(budget);
		category.setCategoryType(type);
		db.updateCategory(category);
		db.calculateCategory(category.getCategoryId());
		return category.getCategoryId();
	}

	public static int account(String name, float balance, int type, float limit) {
		DBAdapter db = Global.getDb();
		Account account = db.getAccount(db.addAccount());
		account.setAccountName(name);
		account.setStartingBalance(balance);
		// Balance starts equal to the starting balance, as with no transactions.
		account.setBalance(balance);
		account.setAccountType(type);
		account.setLimit(limit);
		db.updateAccount(account);
		return account.getAccountId();
	}

	/**
	 * date is in milliseconds; -1 for categoryid or accountid means none.
	 */
	public static int expense(String name, float amount, int type, int categoryid, int accountid, long date) {
		DBAdapter db = Global.getDb();
		Expense expense = db.getExpense(db.addExpense());
		expense.setExpenseName(name);
		expense.setAmount(amount);
		expense.setExpenseType(type);
		expense.setCategory(categoryid);
		expense.setAccount(accountid);
		expense.setDate(date);
		db.updateExpense(expense);
		return expense.getExpenseId();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/* the list's rows as they are laid out on screen */
	public static View row(android.widget.ListView list, int index) {
		// Rows exist only after measure and layout; 480 by 2000 fits the few rows tests use, and
		// index counts visible children from the top.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(index);
	}

	/* the first category name as the database file holds it */
	public static String storedCategoryName() {
		// Opened past DBAdapter to see the stored text; only the first row is read.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(app().getDatabasePath("myExpensePal").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = raw.rawQuery("select name from categories", null);
		cursor.moveToFirst();
		String stored = cursor.getString(0);
		cursor.close();
		raw.close();
		return stored;
	}
}
