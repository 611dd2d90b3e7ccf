package com.belbezo.android.alqurancordoba.common;

/**
 * Storage base, preference keys and server URLs. Every URL is built from the system property
 * "cordoba.server" (default the content server on this machine), which always ends with "/".
 */
public class ApplicationConstants {

	public static final String QURAN_BASE = "/alqurancordoba/";

	public static final String PREF_TEXT_UPLOAD = "textUpload";
	public static final String PREF_USE_LANGUAGE2 = "useLanguage2";
	public static final String PREF_time_Bolean = "timeDownloadingBoolean";

	public static final String SERVER = withSlash(System.getProperty("cordoba.server", "http://localhost:8080/"));
	public static final String BASE_SERVER = SERVER;
	public static final String IMG_HOST = SERVER + "img?file=";
	public static final String ZIP_HOST = SERVER + "zip?juz=";
	public static final String TAFSIR_SERVER = SERVER + "tafsir/";
	public static final String TAFSIRNEW_SERVER = SERVER + "tafsir_new/";
	public static final String TRANSLATE_HOST = SERVER + "translate/";
	public static final String BLOCK_SERVER = SERVER + "block/";
	public static final String VIDEO_SERVER = SERVER + "video/";

	private static String withSlash(String url) {
		return url.endsWith("/") ? url : url + "/";
	}
}
