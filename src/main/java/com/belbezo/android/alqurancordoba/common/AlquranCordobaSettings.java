/*
 * Holds app-wide settings in one shared instance. Part of its fields are persisted to the private
 * preference file "cordoba_settings". load copies the stored values into the instance and falls
 * back to the field defaults when a key is absent. save writes the same eight keys back.
 * getInstance(Context) reloads from the file on every call, so in-memory edits to the persisted
 * fields that were not saved are overwritten. The other fields are not touched by load or save.
 */
package com.belbezo.android.alqurancordoba.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.belbezo.android.alqurancordoba.utils.QuranSettings;

import java.text.NumberFormat;
import java.util.Locale;

public class AlquranCordobaSettings {

	/**
	 * Created eagerly when the class loads. load and save read this field directly, so they always
	 * work on the same object that getInstance returns.
	 */
	private static AlquranCordobaSettings instance = new AlquranCordobaSettings();

	public String nim;
	public String password;
	public String server;

	private boolean firstRun = false;
	public boolean isLogin = false;
	public boolean hasRead = false;
	public boolean zipDownloaded = false;
	public int notifInterval = 1;
	public String category = null;

	private boolean arabicNames = false;

	private String murottalUrl = "http://everyayah.com/data/Alafasy_128kbps/";
	private boolean repeat = false;

	/**
	 * The intervals are in milliseconds: 300000 ms is five minutes and 420000 ms is seven.
	 */
	public static final int FIVE_MINUTES_REFRESH_INTERVAL = 300000;
	public static final int SEVEN_MINUTES_REFRESH_INTERVAL = 420000;
	public static final int DEFAULT_REFRESH_INTERVAL = FIVE_MINUTES_REFRESH_INTERVAL;

	public int refreshInterval = DEFAULT_REFRESH_INTERVAL;

	/**
	 * A single formatter is shared by every numberFormat(long) call.
	 */
	private static NumberFormat numberFormat = NumberFormat
			.getCurrencyInstance(new Locale("in_ID"));

	public static AlquranCordobaSettings getInstance() {
		if (null == instance) {
			instance = new AlquranCordobaSettings();
		}
		return instance;
	}

	

	public static String numberFormat(long number) {
		return numberFormat.format(number);
	}

	/**
	 * Rereads the preference file before returning. A value set on the instance but not yet saved
	 * is replaced by the stored one.
	 */
	public static AlquranCordobaSettings getInstance(Context context) {
		if (null == instance) {
			instance = new AlquranCordobaSettings();
		}

		load(context.getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE));

		return instance;
	}

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE);
	}

	/*
	 * Save and Load
	 */

	public int recitation = 10;
	public boolean enableNotif = true;
	/**
	 * Defaults to the epoch milliseconds at construction, and load does the same when "notif-time"
	 * was never stored.
	 */
	public long notifTime = System.currentTimeMillis();
	public int pageWidth=1111;
	public int lastOpeningPage = -1;
	public int lastReadingPage = -1;
	public long lastReadingDate = 0;

	@SuppressLint("NewApi")
	public static void load(SharedPreferences appPrefs) {
		AlquranCordobaSettings s = instance;
		// The current page from QuranSettings serves as the fallback when "last-reading-page" has
		// never been saved, and a null page becomes -1.
		Integer pg = QuranSettings.instance.currentPage;
		if(pg == null)
			pg = -1;
		s.lastReadingPage = appPrefs.getInt("last-reading-page", pg);
		s.lastOpeningPage = appPrefs.getInt("last-opening-page", -1);
		s.pageWidth = appPrefs.getInt("page-width", 1111);
		s.lastReadingDate = appPrefs.getLong("last-date-reading-page", 0);
		s.recitation = appPrefs.getInt("recitation", 10);
		s.enableNotif = appPrefs.getBoolean("enable-notif", true);
		s.zipDownloaded = appPrefs.getBoolean("zip-downloaded", false);
		s.notifTime = appPrefs.getLong("notif-time", System.currentTimeMillis());
	}

	@SuppressLint("NewApi")
	public static void save(SharedPreferences appPrefs) {
		SharedPreferences.Editor editor = appPrefs.edit();
		editor.putInt("last-opening-page", AlquranCordobaSettings.instance.lastOpeningPage);
		editor.putInt("last-reading-page", AlquranCordobaSettings.instance.lastReadingPage);
		editor.putInt("page-width", AlquranCordobaSettings.instance.pageWidth);
		editor.putInt("recitation", AlquranCordobaSettings.instance.recitation);
		editor.putLong("last-date-reading-page", AlquranCordobaSettings.instance.lastReadingDate);
		editor.putBoolean("enable-notif", AlquranCordobaSettings.instance.enableNotif);
		editor.putBoolean("zip-downloaded", AlquranCordobaSettings.instance.zipDownloaded);
		editor.putLong("notif-time", AlquranCordobaSettings.instance.notifTime);
		// commit writes synchronously before returning, so the keys are stored by the time save
		// ends; its boolean result is ignored.
		editor.commit();
	}

	/**
	 * Uses the same file name as getInstance(Context), so the next getInstance(context) sees what
	 * is written here.
	 */
	public static void save(Context context) {
		save(context.getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE));
	}

	public boolean isArabicNames() {
		return arabicNames;
	}

	public void setArabicNames(boolean arabicNames) {
		this.arabicNames = arabicNames;
	}

	public String getMurottalUrl() {
		return murottalUrl;
	}

	public void setMurottalUrl(String murottalUrl) {
		this.murottalUrl = murottalUrl;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}


}
