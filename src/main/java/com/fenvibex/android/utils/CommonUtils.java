package com.fenvibex.android.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.fenvibex.android.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CommonUtils {
	private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();

	/**
	 * A font from the assets, e.g. "fonts/SAN.TTF"; each path is loaded once.
	 */
	public static synchronized Typeface getFont(Context context, String assetPath) {
		Typeface tf = FONTS.get(assetPath);
		if (tf == null) {
			tf = Typeface.createFromAsset(context.getAssets(), assetPath);
			FONTS.put(assetPath, tf);
		}
		return tf;
	}

	/**
	 * The app's cache directory, on external storage when there is one; no trailing separator.
	 */
	public static String getCacheDirectory(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * The text of an asset as UTF-8, e.g. "json/juz.json"; null when it cannot be read.
	 */
	public static String getJsonFromAssets(Context context, String assetPath) {
		try {
			InputStream is = context.getAssets().open(assetPath);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = is.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				return out.toString("UTF-8");
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Logger.log(CommonUtils.class, "cannot read asset " + assetPath + ": " + e);
			return null;
		}
	}
}
