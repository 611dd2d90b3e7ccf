package com.fenvibex.android.log;

import android.util.Log;

/**
 * Debug logging through android.util.Log. The tag is a given String, a class's simple name, or the
 * class of the object that logs.
 */
public class Logger {
	private static final String TAG = "fenvibex";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void log(Class<?> cls, String msg) {
		log(cls == null ? TAG : tagOf(cls), msg);
	}

	public static void log(Object source, String msg) {
		if (source instanceof String || source == null) {
			log((String) source, msg);
		} else if (source instanceof Class) {
			log((Class<?>) source, msg);
		} else {
			log(tagOf(source.getClass()), msg);
		}
	}

	// anonymous classes have no simple name, so their full name is used
	private static String tagOf(Class<?> cls) {
		String name = cls.getSimpleName();
		return name.isEmpty() ? cls.getName() : name;
	}
}
