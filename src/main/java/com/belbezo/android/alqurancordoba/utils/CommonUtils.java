package com.belbezo.android.alqurancordoba.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

public class CommonUtils {

	/**
	 * Pages run right to left: page n sits at pager item 604 - n, so the same call converts
	 * either way.
	 */
	public static int getPage(int n) {
		return 604 - n;
	}

	public static Typeface getFont(Context context, String asset) {
		return Typeface.createFromAsset(context.getAssets(), asset);
	}

	/**
	 * The Quran base folder, created when missing; it ends with a separator.
	 */
	public static String getBaseDirectory(Context context) {
		String base = QuranUtils.getQuranBaseDirectory();
		new File(base).mkdirs();
		return base;
	}
}
