/*
 * Builds one instance lazily from the system display and keeps it, so later size changes are not
 * seen. getWidthParam gives an underscore plus the shorter side, e.g. a 720x1280 display yields
 * "_720".
 */
package com.belbezo.android.alqurancordoba.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class QuranScreenInfo {

	private static QuranScreenInfo instance = null;

	private int width;
	private int height;

	private QuranScreenInfo(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Made from the display on first use.
	 */
	public static QuranScreenInfo getInstance() {
		if (instance == null) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			instance = new QuranScreenInfo(dm.widthPixels, dm.heightPixels);
		}
		return instance;
	}

	public int getMinWidth() {
		// The shorter side, so portrait and landscape give the same value.
		return Math.min(width, height);
	}

	public String getWidthParam() {
		return "_" + getMinWidth();
	}
}
