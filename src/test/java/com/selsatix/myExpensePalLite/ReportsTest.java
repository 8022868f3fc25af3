/*
 * Checks the Reports bar graph: its bars and labels for seeded categories, keyboard and touch
 * navigation, drilling into one category's expenses, and its long-press and menu actions. Native
 * graphics mode lets the graph view be measured and drawn into a real bitmap. That draw is what
 * places the bars, so bar positions, widths and selection by point are read only after a draw.
 * reports() seeds the data, keeps the Food category and Lunch expense ids in fields for later
 * assertions, and opens the graph as the third tab before drawing it.
 */
package com.selsatix.myExpensePalLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest {
	AppDriver driver = new AppDriver();
	/**
	 * Set by reports(); zero until it runs.
	 */
	int food;
	int lunch;

	/* Default Tab "Categories" adds Reports as the third tab, reached through the tab widget */
	private Graphs reports() {
		// Written with commit before the start so the app reads it at startup and builds the
		// Reports tab.
		AppDriver.app().getSharedPreferences("PrefFile", 0).edit().putString("defaultTab", "Categories").commit();
		driver.startFree();
		food = AppDriver.category("Food", 100, 1);
		AppDriver.category("Fun", 50, 1);
		AppDriver.category("Misc", 0, 1);
		lunch = AppDriver.expense("Lunch", 30, 1, food, -1, 0);
		AppDriver.expense("Snack", 10, 1, food, -1, 0);
		// Concert goes to the second category returned, which the later labels show to be Fun.
		AppDriver.expense("Concert", 80, 1, Global.getDb().getCategories()[1].getCategoryId(), -1, 0);
		assertEquals(3, driver.tabs().getTabWidget().getTabCount());
		// The tab is opened by clicking its tab view, as a user would, and the graph is taken from
		// the activity manager's current activity.
		driver.tabs().getTabWidget().getChildTabViewAt(2).performClick();
		AppDriver.idle();
		Graphs graphs = (Graphs) driver.main.get().getLocalActivityManager().getCurrentActivity();
		draw(graphs);
		return graphs;
	}

	private void draw(Graphs graphs) {
		View view = graphs._bgv;
		// A fixed 480 by 400 size keeps bar positions and widths the same in every run.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 400);
		view.draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)));
	}

	private String label(Graphs graphs, int index) {
		BarGraph.Values values = graphs._bg.getBarValues(index);
		return values.get_topText() + " | " + values.get_valueText() + " | " + values.get_value();
	}

	private void key(Graphs graphs, int code) {
		graphs.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		AppDriver.idle();
	}

	/* one second on a bar */
	private void hold(Graphs graphs, int index) throws Exception {
		draw(graphs);
		Bar bar = graphs._bg.getBar(index);
		// The touch point sits two pixels into the bar from its left edge and halfway down it.
		float y = bar.get_y() + bar.get_height() / 2;
		long now = SystemClock.uptimeMillis();
		graphs._bgv.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.get_x() + 2, y, 0));
		// An ACTION_DOWN is sent with no ACTION_UP; the thread then sleeps 1.3 s of real time,
		// past the one-second hold, before idling the looper so whatever the hold queued can run.
		Thread.sleep(1300);
		AppDriver.idle();
	}

	@Test
	public void categoriesGraphShowsTheRemainingShareOfEachBudget() {
		Graphs graphs = reports();
		assertEquals("Categories", graphs._bg.getTitle());
		assertEquals("Amount Remaining", graphs._bg.getSubTitle());
		assertEquals(3, graphs._bg.length());
		// Food: 100 budgeted less 40 spent leaves 60, which is 60.00%. Fun: 50 less 80 is -30,
		// shown as -60.00% of its budget. Misc has no budget and no spending, so 0.00%.
		assertEquals("Food (60.00%) | " + GeneralFunctions.formatCurrency(60) + " | 60.0", label(graphs, 0));
		assertEquals("Fun (-60.00%) | " + GeneralFunctions.formatCurrency(-30) + " | 10.0", label(graphs, 1));
		assertEquals("Misc (0.00%) | " + GeneralFunctions.formatCurrency(0) + " | 0.0", label(graphs, 2));
		assertTrue(graphs._bg.get_graphHeight() > 0);
	}

	@Test
	public void dpadMovesTheSelectionAndWrapsAtBothEnds() {
		Graphs graphs = reports();
		// The first Down selects bar 0; Up from 0 wraps to the last bar, 2, and Down from 2 wraps
		// back to 0.
		key(graphs, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, graphs._bg.get_selectedIndex());
		key(graphs, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(2, graphs._bg.get_selectedIndex());
		key(graphs, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, graphs._bg.get_selectedIndex());
	}

	@Test
	public void centreDrillsIntoACategoryAndBackReturnsToIt() {
		Graphs graphs = reports();
		key(graphs, KeyEvent.KEYCODE_DPAD_DOWN);
		key(graphs, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("Food - Expenses", graphs._bg.getTitle());
		assertEquals(2, graphs._bg.length());
		// Shares of the 40 spent in Food: 30 is 75% and 10 is 25%.
		assertEquals("Lunch (75.00%) | " + GeneralFunctions.formatCurrency(30) + " | 30.0", label(graphs, 0));
		assertEquals("Snack (25.00%) | " + GeneralFunctions.formatCurrency(10) + " | 10.0", label(graphs, 1));

		// Enter on the selected Lunch bar starts AddExpense for that expense.
		key(graphs, KeyEvent.KEYCODE_ENTER);
		Intent edit = AppDriver.nextStarted();
		assertEquals(AddExpense.class.getName(), edit.getComponent().getClassName());
		assertEquals(lunch, edit.getIntExtra("ExpenseId", 0));

		// Back returns to the categories graph with the category that was drilled, index 0, still
		// selected; the same holds for Fun at index 1.
		key(graphs, KeyEvent.KEYCODE_BACK);
		assertEquals("Categories", graphs._bg.getTitle());
		assertEquals(0, graphs._bg.get_selectedIndex());

		key(graphs, KeyEvent.KEYCODE_DPAD_DOWN);
		key(graphs, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("Fun - Expenses", graphs._bg.getTitle());
		key(graphs, KeyEvent.KEYCODE_BACK);
		assertEquals(1, graphs._bg.get_selectedIndex());
	}

	/* a press and release of Back on the device, through the main screen as it reaches the tab */
	private void pressBack() {
		// A down and up pair is sent to the main screen, which passes it on to the current tab.
		driver.main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		driver.main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
	}

	@Test
	public void backLeavesAnExpenseListThenClosesTheApp() {
		Graphs graphs = reports();
		key(graphs, KeyEvent.KEYCODE_DPAD_DOWN);
		key(graphs, KeyEvent.KEYCODE_DPAD_CENTER);
		// The first Back only leaves the expense list; the second, at the top level, finishes the
		// activity.
		pressBack();
		assertEquals("Categories", graphs._bg.getTitle());
		assertFalse(graphs.isFinishing());
		pressBack();
		assertTrue(graphs.isFinishing());
	}

	@Test
	public void aDrilledGraphIsScaledToItsOwnBars() {
		Graphs graphs = reports();
		// Zoo's 500 budget makes it the largest bar on the categories graph; the test then calls
		// driver.back() and redraws.
		AppDriver.category("Zoo", 500, 1);
		driver.back();
		draw(graphs);
		key(graphs, KeyEvent.KEYCODE_DPAD_DOWN);
		key(graphs, KeyEvent.KEYCODE_DPAD_CENTER);
		// Drawn again after the drill, the widths follow 30 and 10, with Lunch near the full
		// width, so Zoo's 500 no longer sets the scale.
		draw(graphs);
		BarGraph bg = graphs._bg;
		// Lunch, the largest expense here, spans most of the width and Snack a third of it
		assertTrue(bg.getBar(0).get_width() > 0.8f * bg.get_maxWidth());
		assertEquals(bg.getBar(0).get_width() / 3, bg.getBar(1).get_width(), 0.5);
	}

	@Test
	public void aGraphBuiltWithItsCanvasSelectsAcrossTheWholeRow() {
		// Built directly on a canvas of the same width. x 470 lies far to the right of Food's bar,
		// which is 100 against Rent's 500, yet a press at Food's height still selects Food.
		BarGraph bg = new BarGraph(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)), 480);
		bg.AddBar(bg.new Values(1, "Rent", "500", 500));
		bg.AddBar(bg.new Values(2, "Food", "100", 100));
		bg.Draw();
		Bar food = bg.getBar(1);
		bg.selectBar(470, food.get_y() + food.get_height() / 2);
		assertEquals(1, bg.get_selectedIndex());
	}

	@Test
	public void longPressOpensReportOptions() throws Exception {
		Graphs graphs = reports();
		hold(graphs, 0);
		// A hold on the Food bar offers View Category; in the drilled graph, a hold on Lunch
		// offers edit and delete.
		AppDriver.choose("View Category");
		assertEquals("Food - Expenses", graphs._bg.getTitle());

		hold(graphs, 0);
		AppDriver.choose("Edit Expense");
		Intent edit = AppDriver.nextStarted();
		assertEquals(2, edit.getIntExtra("Mode", 0));
		assertEquals(lunch, edit.getIntExtra("ExpenseId", 0));

		hold(graphs, 0);
		AppDriver.choose("Delete Expense");
		// Confirming the delete removes Lunch from the database, and the graph is left with
		// Snack's bar alone.
		AppDriver.press(AlertDialog.BUTTON_POSITIVE);
		assertNull(Global.getDb().getExpense(lunch));
		assertEquals(1, graphs._bg.length());
	}

	@Test
	public void menuOpensItsScreensAndTheGraphFollowsTheirChanges() throws Exception {
		Graphs graphs = reports();
		// Each menu item starts its own activity, read from the next started intent.
		AppDriver.menu(graphs, "Add Expense");
		assertEquals(AddExpense.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		AppDriver.menu(graphs, "Help");
		assertEquals(ViewHelp.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		AppDriver.menu(graphs, "Options");
		assertEquals(Options.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		// A category added meanwhile appears once the test returns to the graph: the three seeded
		// bars plus Gifts.
		AppDriver.category("Gifts", 20, 1);
		driver.back();
		assertEquals(4, graphs._bg.length());
	}
}
