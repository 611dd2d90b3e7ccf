/*
 * Holds the app's reading, display, prayer-location, audio and proxy settings in one eagerly
 * created shared instance and moves them between that instance and SharedPreferences. load copies
 * the stored keys into the instance, and save writes most of them back in one commit. Narrower
 * static savers first set one field on the instance and then persist just that key, so a plain
 * setter changes memory only until a saver or save runs. Until load runs, the field initializers
 * supply the values, and several of them differ from load's defaults. loadLanguage(Resources)
 * turns the language flag into the resource locale.
 */
package com.belbezo.android.alqurancordoba.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.fenvibex.android.utils.HttpUtils;

import java.util.Locale;

public class QuranSettings extends HttpUtils{

	
	/**
	 * Created when the class initializes; the private constructor leaves this the only instance,
	 * and every static method reads and writes it.
	 */
	public static QuranSettings instance = new QuranSettings();
	private QuranSettings() {
	}

	private boolean arabicNames=false;
	private boolean showClock=false;
	private boolean fullScreen=false;
	private boolean keepScreenOn=false;

	
	
	/**
	 * Starts at 0, but load falls back to -1 when no value is stored, and getLastPage reports -1
	 * as null.
	 */
	private int lastPage=0;
	private String country="Indonesia";
	private String adzanCity="jakarta";
	
	private boolean firstRun=false;

	private int titleBarSize = 36;

	/**
	 * Persisted under the key bookmarkCurrentPage, separately from lastPage.
	 */
	public int currentPage=1;
	private int prayMethod=5;
	private double latitude=-6.220767;
	private double longitude=106.827621;
	private String murottalUrl="http://everyayah.com/data/Alafasy_128kbps/";

	public boolean repeatMurottal=false;
	
	
	public boolean setOwnWallpaper;
	
	public boolean notification=true;
	
	public void setNotification(boolean notification) {
		this.notification = notification;
	}

	public int MenuHeight;
	private Context context;

	
	
	public int PrayTime;
	
	
	public String TextUpload;
	
	/**
	 * Sets the field, then persists it under PREF_TEXT_UPLOAD; load does not read this key back.
	 */
	public static void SaveTextUpload(SharedPreferences reference,String teks){
		
		SharedPreferences.Editor editor=reference.edit();
		instance.setTextUpload(teks);
		editor.putString(ApplicationConstants.PREF_TEXT_UPLOAD, instance.TextUpload);
		editor.commit();
		
	}
	
	
	
	public String getTextUpload() {
		return TextUpload;
	}



	public void setTextUpload(String textUpload) {
		TextUpload = textUpload;
	}



	public static QuranSettings getInstance() {
		return instance;
	}

	public boolean isArabicNames() {
		return arabicNames;
	}

	public void setArabicNames(boolean useArabicNames) {
		this.arabicNames = useArabicNames;
	}

	public boolean isShowClock() {
		return showClock;
	}

	public void setShowClock(boolean showClock) {
		this.showClock = showClock;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public boolean isKeepScreenOn() {
		return keepScreenOn;
	}

	public void setKeepScreenOn(boolean keepScreenOn) {
		this.keepScreenOn = keepScreenOn;
	}

	
	
	/**
	 * Persists only MenuHeight, which load reads back with default 0; save does not include this
	 * key.
	 */
	public static void SaveMenuHeight(SharedPreferences preferences){

		SharedPreferences.Editor editor=preferences.edit();
		
		
		editor.putInt("MenuHeight", instance.MenuHeight);
		
		
		editor.commit();
	}
	
	public static void load(SharedPreferences preferences) {

		instance.MenuHeight=preferences.getInt("MenuHeight", 0);
		
		instance.arabicNames = preferences.getBoolean("useArabicNames", false);
		// The same key is read again further down with default true, and that later read decides
		// the value, so a missing key yields English.
		instance.languageEnglish=preferences.getBoolean(ApplicationConstants.PREF_USE_LANGUAGE2, false);
		instance.timeDownloadingBoleean=preferences.getBoolean(ApplicationConstants.PREF_time_Bolean, false);
		// These defaults (6 for the time, false for the download flag, true for keepScreenOn)
		// differ from the field initializers, so values before and after the first load can
		// differ.
		instance.timeDownloading=preferences.getInt("downloadTime", 6);
		instance.keepScreenOn = preferences.getBoolean("keepScreenOn", true);

		instance.fullScreen = preferences.getBoolean("fullScreen", false);

		instance.showClock = preferences.getBoolean("showClock", false);
		
		instance.lastPage = preferences.getInt("lastPage", -1);
		
		// Proxy values go through setters inherited from HttpUtils; these defaults apply only
		// while the keys have never been saved.
		instance.setUseProxy(preferences.getBoolean("useProxy",false));
		instance.setUseAuthProxy(preferences.getBoolean("useAuthProxy",true));
		instance.setHostname(preferences.getString("proxyHostName","172.25.33.77"));
		instance.setUsername(preferences.getString("proxyUsername","proxyuser"));
		instance.setPassword(preferences.getString("proxyPassword","YOUR_PROXY_PASSWORD"));
		instance.setPort(preferences.getInt("proxyPortName",3128));
		instance.adzanCity=preferences.getString("adzanCity","jakarta");
		instance.firstRun=preferences.getBoolean("firstRun",false);
		instance.titleBarSize=preferences.getInt("titleBarSize", 36);
		// Coordinates are stored as strings; Double.parseDouble throws NumberFormatException on a
		// non-numeric value, and every field assigned after that point keeps its earlier value.
		String lats=preferences.getString("latitude","-6.220767");
		String longs=preferences.getString("longitude", "106.827621");
		instance.country=preferences.getString("country", "Indonesia");
		instance.latitude=Double.parseDouble(lats);
		instance.longitude=Double.parseDouble(longs);
		instance.murottalUrl = preferences.getString("murottal", "http://everyayah.com/data/Alafasy_128kbps/");
		instance.currentPage = preferences.getInt("bookmarkCurrentPage", 1);
		instance.languageEnglish=preferences.getBoolean(ApplicationConstants.PREF_USE_LANGUAGE2, true);
		instance.repeatMurottal = preferences.getBoolean("repeatMurottal", false);
		instance.nightMode= preferences.getBoolean("nightMode", false);
		
		
	}
	/**
	 * Leaves out country, latitude, longitude, MenuHeight, the download flag and time, and the
	 * upload text; those keys change only through their own savers.
	 */
	public static void save(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putBoolean("useArabicNames", instance.arabicNames);
		editor.putBoolean(ApplicationConstants.PREF_USE_LANGUAGE2, instance.languageEnglish);
		editor.putBoolean("keepScreenOn", instance.keepScreenOn);
		editor.putBoolean("fullScreen", instance.fullScreen);
		editor.putBoolean("showClock", instance.showClock);
		editor.putInt("lastPage", instance.lastPage);
		editor.putBoolean("useProxy", instance.isUseProxy());
		editor.putBoolean("useAuthProxy", instance.isUseAuthProxy());
		editor.putString("proxyUsername", instance.getUsername());
		editor.putInt("proxyPortName", instance.getPort());
		editor.putString("proxyPassword", instance.getPassword());
		editor.putString("proxyHostName", instance.getHostname());
		editor.putString("adzanCity",instance.adzanCity);
		editor.putBoolean("firstRun",instance.firstRun);
		editor.putInt("titleBarSize", instance.titleBarSize);
		editor.putString("murottal", instance.murottalUrl);
		editor.putInt("bookmarkCurrentPage", instance.currentPage);
		editor.putBoolean("repeatMurottal", instance.repeatMurottal);
		editor.putBoolean("nightMode" , instance.nightMode);
		// commit writes synchronously before returning, so a load right after sees these values.
		editor.commit();
	}
	
	
	
	
	public int timeDownloading;

	public boolean timeDownloadingBoleean = true;
	
	public boolean isTimeDownloadingBoleean() {
		return timeDownloadingBoleean;
	}

	public void setTimeDownloadingBoleean(boolean timeDownloadingBoleean) {
		this.timeDownloadingBoleean = timeDownloadingBoleean;
	}
	
	public int getTimeDownloading() {
		return timeDownloading;
	}

	public void setTimeDownloading(int timeDownloading) {
		this.timeDownloading = timeDownloading;
	}
	
	/**
	 * Sets the flag on the shared instance, then persists it under PREF_time_Bolean, which load
	 * reads with default false.
	 */
	public static void SaveDownloadingBoolean(SharedPreferences preferences,boolean enabled){
		
		SharedPreferences.Editor editor = preferences.edit();
		instance.setTimeDownloadingBoleean(enabled);
		editor.putBoolean(ApplicationConstants.PREF_time_Bolean, instance.timeDownloadingBoleean);
		editor.commit();
	}
	
	/**
	 * An instance method, yet it updates the shared instance rather than this; the private
	 * constructor keeps the two the same object.
	 */
	public void saveTimeDownload(SharedPreferences preferences, int downloading){
		
		
		instance.setTimeDownloading(downloading);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("downloadTime", instance.timeDownloading);
		editor.commit();
		
	}
	
	
	/**
	 * Sets the field and persists it, whereas saveCurrentPage below writes whatever the field
	 * already holds.
	 */
	public static void saveCurrentPageQuran(SharedPreferences preferences, int page){
		

		instance.setCurrentPage(page);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("bookmarkCurrentPage", instance.currentPage);
		editor.commit();
		
	}
	
	/**
	 * Refreshes only currentPage, defaulting to page 1 when nothing is stored.
	 */
	public static void loadCurrentPage(SharedPreferences preferences){
		instance.currentPage = preferences.getInt("bookmarkCurrentPage", 1);
	}
	
	public static void saveCurrentPage(SharedPreferences preferences){
		SharedPreferences.Editor editor=preferences.edit();
		editor.putInt("bookmarkCurrentPage", instance.getCurrentPage());
		editor.commit();
	}

	// -1 marks that no last page is stored
	public Integer getLastPage() {
		return lastPage==-1 ? null : lastPage;
	}

	/**
	 * null maps to -1 so the value fits the int key; for example setLastPage(null), then save and
	 * load, leaves -1 in the field, and getLastPage returns null again.
	 */
	public void setLastPage(Integer lastPage) {
		this.lastPage = lastPage==null ? -1 : lastPage.intValue();
	}

	public String getAdzanCity() {
		return adzanCity;
	}

	public void setAdzanCity(String adzanCity) {
		this.adzanCity = adzanCity;
	}

	public int getMenuHeight() {
		return MenuHeight;
	}

	public void setMenuHeight(int menuHeight) {
		MenuHeight = menuHeight;
	}

	/**
	 * Sets the field, then persists only the country key.
	 */
	public static void saveCountry(SharedPreferences preferences, String countryName) {
		instance.setCountry(countryName);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString("country",instance.country);
		editor.commit();
	}

	/**
	 * This overload stores the prayer city name; the one below stores coordinates, and neither
	 * writes the other's keys.
	 */
	public static void saveLocation(SharedPreferences preferences, String kota) {
		instance.setAdzanCity(kota);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString("adzanCity",instance.adzanCity);
		editor.commit();
	}

	/**
	 * String concatenation uses Double.toString, so saveLocation(prefs, 1.5, 2.25) stores "1.5"
	 * and "2.25", which parseDouble in load reads back unchanged.
	 */
	public static void saveLocation(SharedPreferences preferences, double latitude,
			double longitude) {
		instance.latitude=latitude;
		instance.longitude=longitude;
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString("latitude",""+instance.latitude);
		editor.putString("longitude", ""+instance.longitude);
		editor.commit();
		
	}


	/**
	 * Sets the flag, then persists it; load falls back to false when the key is absent.
	 */
	public static void updateFirstRun(SharedPreferences preferences,boolean firstRun) {
		instance.setFirstRun(firstRun);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putBoolean("firstRun",instance.firstRun);
		editor.commit();
		
	}

	public boolean isSetOwnWallpaper() {
		return setOwnWallpaper;
	}

	public void setSetOwnWallpaper(boolean setOwnWallpaper) {
		this.setOwnWallpaper = setOwnWallpaper;
	}

	public boolean isFirstRun() {
		return firstRun;
	}

	public void setFirstRun(boolean firstRun) {
		this.firstRun = firstRun;
	}

	/**
	 * Returns a fixed 20 and does not read titleBarSize, which load and save still carry.
	 */
	public int getTitleBarSize() {
		return 20;
	}

	public void setTitleBarSize(int titleBarSize) {
		this.titleBarSize = titleBarSize;
	}

	

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}


	public void setPrayMethod(int prayMethod){
		this.prayMethod=prayMethod;
	}
	
	public int getPrayMethod(){
		return this.prayMethod;
	}
	
		
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	
	public String getMurottalUrl() {
		return murottalUrl;
	}

	public void setMurottalUrl(String murottalUrl) {
		this.murottalUrl = murottalUrl;
	}

	
	public int getCurrentPage(){
		return currentPage;
	}
	
	
	
	
	
	public boolean languageEnglish;
	
	public boolean isLanguageEnglish() {
		return languageEnglish;
	}

	public void setLanguageEnglish(boolean languageEnglish) {
		this.languageEnglish = languageEnglish;
	}
	
	/**
	 * Persists only the language flag, leaving every other key untouched.
	 */
	public static void saveLanguage(SharedPreferences preferences){

		SharedPreferences.Editor editor=preferences.edit();
		editor.putBoolean(ApplicationConstants.PREF_USE_LANGUAGE2, instance.languageEnglish);
		editor.commit();
		
	}
	
	
	/**
	 * Setting conf.locale and calling updateConfiguration are deprecated, hence the suppression;
	 * with languageEnglish false the locale becomes in_ID (Indonesian), otherwise en_US.
	 */
	@SuppressWarnings("deprecation")
	public static void loadLanguage(Resources resources){
		
		String languageToLoad = "en";
		String countryToLoad = "US";
		if(!instance.languageEnglish){
			languageToLoad = "in";
			countryToLoad = "ID";
		}
		
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration conf = resources.getConfiguration(); 
		conf.locale = new Locale(languageToLoad, countryToLoad);
		// Changes the shared Resources configuration in place, so later string lookups through
		// these resources use the new locale.
		resources.updateConfiguration(conf, dm);
		
	}
	
	/**
	 * Refreshes only the flag, with default true; loadLanguage(Resources) must then run to apply
	 * it to the resources.
	 */
	public static void loadLanguage(SharedPreferences preferences){
		instance.languageEnglish=preferences.getBoolean(ApplicationConstants.PREF_USE_LANGUAGE2, true);
	}

	public boolean isRepeatMurottal() {
		return repeatMurottal;
	}

	public void setRepeatMurottal(boolean repeat) {
		this.repeatMurottal = repeat;
	}

	public boolean getNotification() {
		return notification;
	}
	public Context getContext() {
		return context;
	}

	
	/**
	 * Read in load and written in save along with the other display options.
	 */
	public boolean nightMode = false;

	public boolean isNightMode() {
		return nightMode;
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
	}

	/**
	 * Keeps the given reference in the process-wide instance; getContext returns it, and nothing
	 * else in this class reads it.
	 */
	public void setContext(Context pContext){
		context= pContext;
	}

	
}
