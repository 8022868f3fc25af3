package com.selsatix.myExpensePalLite;

import android.content.Context;
import android.view.View;

/**
 * Callback between the view and the bar graph. callback() redraws the given
 * {@link View} by calling setVisibility(View.GONE) and then
 * setVisibility(View.VISIBLE) on it.
 */
public class CallBack {
	private View _view;
	private Context mContext;
	/** Used for drillDown() and unDrill() */
	private Graphs graphActivity;

	/**
	 * Constructor for the CallBack Class.
	 * 
	 * @param view
	 *            The view to update
	 * @param context
	 *            The Context used in the view to update (Required by
	 *            {@link BarGraphView})
	 */
	public CallBack(View view, Context context) {
		_view = view;
		mContext = context;
	}

	/**
	 * 
	 * @return The Context passed to the constructor
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Callback to redraw the view. 
	 */
	public void callback() {
		// Toggling visibility forces the view to lay out and draw again; focus is requested so key
		// events keep reaching it.
		_view.setVisibility(View.GONE);
		_view.setVisibility(View.VISIBLE);
		_view.requestFocus();
	}

	public void drillDown() {
		// Without a Graphs activity set, drill-down and unDrill do nothing.
		if (graphActivity != null){
			graphActivity.drillDown();
		}
	}

	public void unDrill() {
		if (graphActivity != null)
			graphActivity.unDrill();
	}

	/**
	 * Needed only when working with {@link BarGraphView} and using drill down.
	 * @param graphActivity
	 */
	public void setGraphActivity(Graphs graphActivity) {
		this.graphActivity = graphActivity;
	}

	/**
	 * May return null if setGraphActivity was never called; BarGraphView uses the result without a
	 * check.
	 */
	public Graphs getGraphActivity() {
		return graphActivity;
	}

}
