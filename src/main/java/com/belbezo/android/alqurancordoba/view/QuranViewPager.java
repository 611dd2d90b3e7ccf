/*
 * Shows the reader's page images in a ViewPager whose item order runs opposite to page numbers,
 * and which can stop responding to swipes. The page number is 604 minus the current item index.
 * Touch events reach the pager only while swipeable is true, and setPlayingMurottal clears that
 * flag during playback. Drawing and clearing ayah rectangles are passed to the view that the
 * adapter holds at the current item, so the adapter must be an ImageAdapter, or an
 * ImagePagerAdapter for getDrawingTool.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.belbezo.android.alqurancordoba.adapter.ImageAdapter;
import com.belbezo.android.alqurancordoba.adapter.iface.ImagePagerAdapter;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.belbezo.android.alqurancordoba.view.iface.ImageViewFlips;
import com.belbezo.android.alqurancordoba.view.iface.InterfaceQuranReader;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;

import java.util.List;

public class QuranViewPager extends ViewPager implements InterfaceQuranReader {
	private boolean swipeable = true;

	public QuranViewPager(Context context) {
		super(context);
	}

	public QuranViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getCurrentPage() {
		// Item 0 gives page 604 and item 603 gives page 1.
		return 604 - this.getCurrentItem();
	}

	public void setSwipeable(boolean swipeable) {
		this.swipeable = swipeable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false both here and in onTouchEvent means the pager neither takes touches from
		// its children nor scrolls while swiping is off.
		return this.swipeable ? super.onInterceptTouchEvent(event) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.swipeable ? super.onTouchEvent(event) : false;
	}

	@Override
	public void setPlayingMurottal(boolean isPlaying) {
		// Playing turns swiping off and stopping turns it back on, overriding any value set
		// through setSwipeable.
		swipeable = !isPlaying;
	}

	@Override
	public DrawingRectangle getDrawingTool() {
		// The cast throws ClassCastException if the adapter is not an ImagePagerAdapter.
		ImagePagerAdapter adapter = (ImagePagerAdapter) this.getAdapter();
		ImageViewFlips view = adapter.getImageAt(this.getCurrentItem());
		return view.getDrawingTool();
	}

	@Override
	public void drawBlock(List<AyahBlockImpl> listAyah) {
		ImageAdapter adapter = (ImageAdapter) this.getAdapter();
		ImagePager view = adapter.getImageAt(this.getCurrentItem());
		view.updateRectangle(listAyah);
	}

	/**
	 * Same as the list overload but takes one rectangle as raw edge coordinates.
	 */
	public void drawBlock(Integer left, Integer top, Integer right, Integer bottom) {
		ImageAdapter adapter = (ImageAdapter) this.getAdapter();
		ImagePager view = adapter.getImageAt(this.getCurrentItem());
		view.updateRectangle(left, top, right, bottom);
	}

	@Override
	public void clearBlock() {
		ImageAdapter adapter = (ImageAdapter) this.getAdapter();
		ImagePager view = adapter.getImageAt(this.getCurrentItem());
		view.clearRectangle();
	}

}
