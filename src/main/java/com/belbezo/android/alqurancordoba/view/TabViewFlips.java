/*
 * Extends ViewFlips so that each snap to a screen also selects the action bar tab at the same
 * index, once an action bar has been set.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;

public class TabViewFlips extends ViewFlips {
	private ActionBar actionBar;
	public TabViewFlips(Context context) {
		super(context);
	}

	public TabViewFlips(Context context,AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void snapToScreen(int whichScreen) {
		super.snapToScreen(whichScreen);
		if(actionBar!=null){		
			// The tab index is taken to equal the screen index, so tabs must be in the same order
			// as the screens.
			actionBar.getTabAt(whichScreen).select();
		}
	}

	public ActionBar getActionBar() {
		return actionBar;
	}

	public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	@Override
	public int getCurrentScreen() {
		return mCurrentScreen;
	}
}
