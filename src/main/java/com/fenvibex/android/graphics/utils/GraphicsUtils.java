package com.fenvibex.android.graphics.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class GraphicsUtils {

	/**
	 * The page bitmap scaled to exactly width x height (the caller picks the page's ratio); null
	 * when there is no source. res and page are not needed for the scaling.
	 */
	public static Bitmap convertBitmap(Resources res, int width, int height, Bitmap src, int page) {
		if (src == null || width <= 0 || height <= 0) {
			return src;
		}
		if (src.getWidth() == width && src.getHeight() == height) {
			return src;
		}
		Bitmap out = Bitmap.createScaledBitmap(src, width, height, true);
		if (out != src) {
			src.recycle();
		}
		return out;
	}
}
