/*
 * Application class with static helpers that return the current time as text, in a given pattern
 * or the default one.
 */
package com.Renrirex.object;

import android.app.Application;
import android.text.format.DateFormat;

import java.util.Calendar;

public class App extends Application {
  public static final String TIME_FORMAT = "yyyy-MM-dd kk/mm/ss";
  @Override
  public void onCreate() {
    super.onCreate();
  }
  public static String getTimestamp() {
	  return getTimestamp(TIME_FORMAT);
	}
  public static String getTimestamp(String format) {
	// Time zone and locale come from Calendar.getInstance at the moment of the call.
	return DateFormat.format(format, Calendar.getInstance()).toString();
  }
}
