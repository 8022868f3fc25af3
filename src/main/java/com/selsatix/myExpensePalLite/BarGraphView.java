package com.selsatix.myExpensePalLite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Creates the view of a GraphView.
 */
public class BarGraphView extends ScrollView {
	private CallBack mCallback;
	// Width and Height of View
	private int mWidth = 0;
	private int mHeight = 0;
	// Have I already called the callback? This prevents doing it multiple
	// times.
	private boolean hasCalled = false;
	private BarGraph bg = null;
	private boolean isDown = false;
	private boolean isMove = true;
	private long currentId = 0;
	private int selectedIndex = -1;
	private boolean catch1stUP = true;
	private boolean isDrillDown = false;
	// 1 is Category View
	// 2 is Expense View ie. transactions
	private int ContextId = 1;
	private BarGraphView mBgv = null;
	private float lastX = 0;
	private float lastY = 0;
	private int backgroundColor = Color.WHITE;

	public BarGraphView(Context context, int height) {
		super(context);
		mBgv = this;
		mHeight = height;

	}

	/**
	 * Runs one second after a press; a stale id means another press came since, so nothing
	 * happens.
	 */
	private void contextMenu(long id) {
		/*
		 * If id equals currentId, then there was no change in 1 second. I can
		 * do a callback.
		 */
		if (id == currentId) {
			bg.selectBar(lastX, lastY);
			selectedIndex = bg.get_selectedIndex();
			isDown = false;
			invalidate();
			// Menu 1 offers drill-down into a category; menu 2 offers edit or delete of one
			// expense.
			createDialog(ContextId);

		}
	}

	protected void createDialog(int id) {
		switch (id) {
		case 1:
			CharSequence[] items = { "View Category" };
			AlertDialog.Builder builder = new AlertDialog.Builder(
					mCallback.getContext());
			builder.setTitle(R.string.ReportOptions);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					selectedIndex = -1;
					mCallback.drillDown();
					isDrillDown = true;
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
			break;
		case 2:
			CharSequence[] items2 = { "Edit Expense", "Delete Expense" };
			AlertDialog.Builder builder2 = new AlertDialog.Builder(
					mCallback.getContext());
			builder2.setTitle(R.string.ReportOptions);
			builder2.setItems(items2, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						Intent i = new Intent(mCallback.getContext(),
								AddExpense.class);
						i.putExtra("ExpenseId", bg.getBarValues(selectedIndex)
								.getId());
						i.putExtra("Mode", 2);
						mCallback.getContext().startActivity(i);
						break;
					case 1:
						createDialog(-1);
						break;
					}

				}
			});
			AlertDialog ad2 = builder2.create();
			ad2.show();
			break;
		case -1:
			// Captured before the confirm dialog so the delete uses the bar chosen now, even if
			// selectedIndex changes while the dialog is open.
			final BarGraph.Values values = bg.getBarValues(selectedIndex);

			new AlertDialog.Builder(mCallback.getContext())
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.ConfirmDeleteExpense)
					.setMessage(R.string.ConfirmDeleteExpenseMessage)
					.setPositiveButton(R.string.DeleteExpense,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mCallback
											.getGraphActivity().db
											.deleteExpense(values.getId());
									// Deleting changes the data behind the bars, so the graph is
									// rebuilt right after.
									mCallback.getGraphActivity().refreshGraph();

								}
							})
					.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();
			break;

		}

	}

	public boolean HandleDispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		int action = event.getAction();
		selectedIndex = bg.get_selectedIndex();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Enter key pressed
			if (KeyEvent.ACTION_UP == action || catch1stUP) {
				if (KeyEvent.ACTION_UP == action)
					catch1stUP = false;

				switch (ContextId) {
				case 1:
					selectedIndex = -1;
					mCallback.drillDown();
					isDrillDown = true;
					result = true;
					break;
				case 2:
					Intent i = new Intent(mCallback.getContext(),
							AddExpense.class);
					BarGraph.Values value = bg.getBarValues(selectedIndex);
					// No bar at selectedIndex (for example -1 after a drill-down) means there is
					// no expense to edit; the key still counts as handled.
					if (value == null){
						result = true;
						break;
					}
					i.putExtra("ExpenseId", value.getId());
					i.putExtra("Mode", 2);
					mCallback.getContext().startActivity(i);
					result = true;
					break;
				default:
					result = false;
					break;
				}
			} else {
				result = true;
			}

			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// Key-up events are ignored once the first one has been caught.
			if (KeyEvent.ACTION_UP != action || catch1stUP) {
				if (KeyEvent.ACTION_UP == action)
					catch1stUP = false;
				selectedIndex--;
				if (selectedIndex < 0) {
					// Wraps from the first bar to the last, e.g. 0 becomes length()-1.
					selectedIndex = bg.length() - 1;
				}
				bg.selectedIndex(selectedIndex);
				mCallback.callback();
			}
			result = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Key-up events are ignored once the first one has been caught.
			if (KeyEvent.ACTION_UP != action || catch1stUP) {
				if (KeyEvent.ACTION_UP == action)
					catch1stUP = false;
				selectedIndex++;
				// Wrapping from the last bar back to 0 also scrolls both this view and the
				// activity's scroll view to the top so the first bar is visible.
				if (selectedIndex == bg.length()) {
					selectedIndex = 0;
					final Graphs graph = mCallback.getGraphActivity();
					// Posted so the outer scroll runs after the current layout pass.
					graph.mScrollView.post(new Runnable() {

						@Override
						public void run() {
							graph.mScrollView.scrollTo(0, 0);

						}
					});
					// Scrolls this view right away; the outer scroll view is posted above.
					scrollTo(0, 0);
				}
				bg.selectedIndex(selectedIndex);
				mCallback.callback();
			}
			result = true;
			break;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Check to see if we are trying to open a context menu. If touch is
			// for 1 second, then open menu
			lastX = x;
			lastY = y;
			isDown = true;
			isMove = false;

			// Each press stamps a new id; the delayed check below opens the menu only if no newer
			// press replaced it within the second.
			currentId = System.currentTimeMillis();
			// Read before the thread starts, so each thread keeps the id of its own press.
			final long thisId = currentId;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// Lifting the finger clears isDown, so a short tap posts nothing and no
						// menu opens.
						if (isDown) {
							// contextMenu touches the graph and shows dialogs, so it is posted
							// back to the view's thread rather than run on this worker thread.
							mBgv.post(new Runnable() {

								@Override
								public void run() {
									contextMenu(thisId);

								}
							});
						}
					}

				}
			}).start();
			break;
		case MotionEvent.ACTION_MOVE:
			isMove = true;
			break;
		case MotionEvent.ACTION_UP:
			if (isDown) {
				isDown = false;
				bg.selectBar(x, y);

				// Don't catch the next UP event. It will cause problems.
				// Especially when drilling down.
				catch1stUP = true;
				invalidate();
			}
			// A drag also selects the bar under the finger on release, even when no press was
			// recorded.
			if (isMove) {
				bg.selectBar(x, y);

				// Don't catch the next UP event. It will cause problems.
				// Especially when drilling down.
				catch1stUP = true;
				invalidate();
			}
			break;
		}

		// Always consumes touches, so ScrollView's own touch scrolling never runs.
		return true;
	}

	/**
	 * 
	 * @return Returns the height of the view
	 */
	public int get_Height() {
		return mHeight;
	}

	/**
	 * This sets the height of the view. This does not chage the height of the
	 * graph. If you want to do that, use set_canvasHeight() in BarGraph
	 * 
	 * @param height
	 */
	public void set_Height(int height) {
		mHeight = height;
	}

	/**
	 * @param callback
	 *            the mCallback to set
	 */
	public void setCallback(CallBack callback) {
		mCallback = callback;
	}

	/**
	 * @param height
	 *            the mHeight to set
	 */
	public void setHeight(int height) {
		this.mHeight = height;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int wMS, int hMS) {
		// Gotta tell view how big it wants to be.
		try {
			mWidth = MeasureSpec.getSize(wMS);

			// A height of 0 means none was set, so the height the parent offers is used; a height
			// set earlier is kept.
			if (mHeight == 0)
				mHeight = MeasureSpec.getSize(hMS);

			setMeasuredDimension(mWidth, mHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bg != null) {
			// Fill canvas with the appropriate color
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(backgroundColor);
			canvas.drawPaint(paint);
			// Finish filling

			bg.set_canvas(canvas);
			bg.set_maxWidth(mWidth);
			bg.set_canvasHeight(mHeight);
			bg.Draw();

			// If the graph grew past the known height, the callback may fire again so the layout
			// picks up the new size.
			if (mHeight < Math.round(bg.get_graphHeight()))
				hasCalled = false;
			// From here the view's height follows the height the graph drew at, not the one it was
			// given.
			mHeight = Math.round(bg.get_graphHeight());
			// Let the callback refresh the view once the graph height is known.
			if (mCallback != null && !hasCalled) {
				hasCalled = true;
				mCallback.callback();
			}
		}
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setBarGraph(BarGraph bg) {
		this.bg = bg;
	}

	public BarGraph getBarGraph() {
		return bg;
	}

	/**
	 * Redraw the graph
	 */
	public void reDraw() {
		// Lets the next draw fire the callback again, and lets the next Enter or arrow key-up act.
		hasCalled = false;
		catch1stUP = true;
		invalidate();
	}

	public int getContextId() {
		return ContextId;
	}

	public void setContextId(int contextId) {
		ContextId = contextId;
	}

}
