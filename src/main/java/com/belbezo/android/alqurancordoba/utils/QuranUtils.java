/*
 * Static helpers for an Android Quran reader. They build and create folder paths on external
 * storage, name page image files, download page images over HTTP (optionally through an
 * authenticated proxy), encrypt them into a cache folder, and decrypt stored pages back into
 * Bitmaps. They also work out which per-ayah audio file names belong to a page. The helpers share
 * static state: a lazily created Encryption instance, the failedToWrite flag that makes later
 * downloads skip caching after a write failure, and the compress flag that picks the downsampling
 * decode path. Most paths come from getQuranBaseDirectory, or from getQuranDirectory, which also
 * needs QuranScreenInfo.getInstance() to be non-null.
 */
package com.belbezo.android.alqurancordoba.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.belbezo.android.alqurancordoba.business.sql.impl.Juz;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.utils.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning about building a SimpleDateFormat without an explicit Locale, as
 * dateFormat does.
 */
@SuppressLint("SimpleDateFormat") 
public class QuranUtils {

	public static final String TAG_IMAGE_NAME="tafsir_";
	/**
	 * Each subdirectory name is appended straight to getQuranBaseDirectory() with no separator, so
	 * any separator has to come from ApplicationConstants.QURAN_BASE.
	 */
	private static String TAFSIRNEW_DIR="tafsir_new";
	private static String TRANSLATE_DIR="translate";
	private static String THIBBUN_NABAWI_DIR="thibbun_nabawi";
	private static String JADWAL_DIR="jadwal";
	private static String TAFSIR_DIR="tafsir";
	private static String MUROTTAL_DIR="murottal";
	/**
	 * Created on first use by encrypt or getImageFromSD; decodeFile uses it without creating it,
	 * so it depends on getImageFromSD having set it first.
	 */
	private static Encryption encryptor;
	private static final String log="QURAN_UTILS";
	public static Intent raiseActivity;
	/**
	 * Uses the default time zone and a new formatter on every call, since SimpleDateFormat
	 * instances are not thread-safe. The result is a four-digit year, month and day, then the hour
	 * and minute on a 24-hour clock.
	 */
	public static String dateFormat(Date date) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return dateFormat.format(date);
		
	}

	/**
	 * Deletes depth-first: each child is removed with master=true, and the walk stops with false
	 * at the first child that fails. With master=false the directory is only emptied and kept, and
	 * a path that is not a directory returns true untouched.
	 */
	public static boolean debugRmDir(String dirLoc, boolean master) {
		File dir = new File(dirLoc);
		boolean res = true;

		if (dir.isDirectory()) {

			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				if (debugRmDir(dirLoc + "/" + children[i], true)) {
				} else {
					return false;
				}
			}
		}
		if (master)
			res = dir.delete();
		return res;
	}

	/**
	 * This getter and the five below follow one pattern: create the folder if it is missing,
	 * ignore the mkdirs result, and return the path string even if creation failed.
	 */
	public static String getTafsirDirectory() {
		File dir=new File(getQuranBaseDirectory()+TAFSIR_DIR);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return getQuranBaseDirectory()+TAFSIR_DIR;
	}
	
	public static String getTranslateDirectory() {
		File dir=new File(getQuranBaseDirectory()+TRANSLATE_DIR);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return getQuranBaseDirectory()+TRANSLATE_DIR;
	}
	
	public static String getTafsirNewDirectory() {
		File dir=new File(getQuranBaseDirectory()+TAFSIRNEW_DIR);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return getQuranBaseDirectory()+TAFSIRNEW_DIR;
	}
	
	public static String getThibbunNabawiDirectory(){
		File dir=new File(getQuranBaseDirectory()+THIBBUN_NABAWI_DIR);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return getQuranBaseDirectory()+THIBBUN_NABAWI_DIR;
	}

	public static String getJadwalDirectory(){
		File dir=new File(getQuranBaseDirectory()+JADWAL_DIR);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return getQuranBaseDirectory()+JADWAL_DIR;
	}
	
	public static String getMurottalDirectory(){
		File dir=new File(getQuranBaseDirectory()+MUROTTAL_DIR);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return getQuranBaseDirectory()+MUROTTAL_DIR;
	}
	/**
	 * Lazily creates the shared encryptor, then delegates all reading and writing of both streams
	 * to it.
	 */
	public static void encrypt(InputStream fis,OutputStream fos) throws IOException {
		
			if(encryptor==null){
				encryptor=new Encryption();
			}
			encryptor.encrypt(fis, fos);
	}
	
	/**
	 * Logs the absolute path of every file and folder under dirLoc to the "quran_dbg" tag, each
	 * parent before its children.
	 */
	public static void debugLsDir(String dirLoc) {
		File dir = new File(dirLoc);

		Log.d("quran_dbg", dir.getAbsolutePath());
		if (dir.isDirectory()) {

			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				debugLsDir(dirLoc + "/" + children[i]);
			}
		}

	}

	/**
	 * Once getImageFromWeb sets this, later downloads decode straight from the network without
	 * caching. Nothing in this class resets it.
	 */
	public static boolean failedToWrite = false;

	/**
	 * Returns true when the storage is mounted and the width folder holds at least 20 entries, or
	 * exactly imageCount entries. list() counts every entry, including .nomedia, so 19 images plus
	 * .nomedia already give 20. A missing folder is created and the call returns false.
	 */
	public static boolean haveAllImages() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File imagesDir = new File(getQuranDirectory() + "/");

			if (imagesDir.isDirectory()) {
				String[] children = imagesDir.list();
				int jmlFile = children.length;
				Logger.log("QuranUtils","jumlah file=>"+jmlFile);
				if (jmlFile >= 20 || jmlFile == imageCount)
					return true;
			} else {
				if (makeQuranDirectory()) {

				}
			}
		}

		return false;
	}
	
	
	/**
	 * Reads the encrypted file from the width-specific folder and returns null when
	 * QuranScreenInfo is unavailable. With compress false the decrypted stream is decoded at full
	 * size; with it true, decodeFile downsamples.
	 */
	public static Bitmap getImageFromSD(String filename)
			throws FileNotFoundException, IOException {

		String path = QuranUtils.getQuranDirectory();
		if (path == null)
			return null;
		else {
			if (encryptor == null) {
				encryptor = new Encryption();
			}

			Bitmap res;
			if (compress) {
				res = decodeFile(path + "/" + filename);
				if (res == null) {
					return null;
				} else {
					return res;
				}
			} else {

				InputStream fileIn = encryptor.decrypt(path + "/" + filename);
				if (fileIn != null) {
					return BitmapFactory.decodeStream(fileIn);
				} else
					return null;
			}
		}

	}

	/**
	 * Decrypts the cached page, named with a null posfix, into a copy named with the posfix. For
	 * page 5 and posfix "_d" it reads CRD-Juz_01_005.png and writes CRD-Juz_01_005.png_d. An
	 * existing non-empty output is kept as is, and a missing or empty source returns false.
	 */
	public static boolean decodeToFile(int page, String posfix) {
		boolean res = true;
		String fileName = getPageFromAbsolutePath(page, posfix);
		File outFile = new File(fileName);
		if (!outFile.exists() || outFile.length() == 0) {
			try {
				Encryption en = new Encryption();
				File src = new File(getPageFromAbsolutePath(page, null));
				if (src.exists() && src.length() != 0) {
					en.decrypt(getPageFromAbsolutePath(page, null), fileName);
				} else {
					res = false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				res = false;
			}
		}

		return res;
	}

	/**
	 * Writes the given Bitmap unencrypted as JPEG at quality 70 to the posfix-named cache path.
	 * Any exception, including a null bitmap, yields false.
	 */
	public static boolean decodeToFile(Bitmap bitmap, int page, String posfix) {
		boolean res = true;
		try {
			FileOutputStream outputStream;

			outputStream = new FileOutputStream(getPageFromAbsolutePath(page,
					posfix));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
			// 100 means no compression, the lower you go, the stronger the
			// compression
			outputStream.flush();
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}

		return res;
	}

	/**
	 * Like removeDecodedFile below, this resolves the name through getPageFromAbsolutePath, which
	 * also creates the cache folder as a side effect.
	 */
	public static boolean fileExists(int page, String posfix) {

		File decFile = new File(getPageFromAbsolutePath(page, posfix));
		return decFile.exists();
	}

	public static void removeDecodedFile(int page, String posfix) {

		File f = new File(getPageFromAbsolutePath(page, posfix));
		// The delete result is ignored, so a missing file is not reported.
		f.delete();
	}

	/**
	 * Decrypts the file twice: once to read only its bounds, then again to decode with
	 * inSampleSize. The scale doubles while both halved sizes stay at or above 70. For 712x1358 it
	 * goes 1, 2, 4, 8 and stops because 712/8/2 = 44 is below 70, giving about 89x169.
	 */
	private static Bitmap decodeFile(String path) throws FileNotFoundException,
			IOException {
		// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(encryptor.decrypt(path), null, o);
			// The new size we want to scale to
			final int REQUIRED_SIZE = 70;

			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / scale / 2 < REQUIRED_SIZE
						|| height_tmp / scale / 2 < REQUIRED_SIZE) {
					break;
				}
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			Logger.log(QuranUtils.class, "scale image="+scale);
			return BitmapFactory.decodeStream(encryptor.decrypt(path), null, o2);
	}

	/**
	 * An empty .nomedia file tells the Android media scanner to skip the folder. Returns true if
	 * it exists or was created, and false if creation throws.
	 */
	public static boolean writeNoMediaFile(){
		File nomediaFile = new File(getQuranDirectory() + "/.nomedia");
		boolean res=false;
		if (nomediaFile.exists()) {
			return true;
		} else {
			try {
				res=nomediaFile.createNewFile();
				return res;
			} catch (IOException e) {

			}
		}
		return res;
	}
	/**
	 * Returns false when getQuranDirectory() is null or mkdirs fails; otherwise it returns the
	 * outcome of writing .nomedia.
	 */
	public static boolean makeQuranDirectory() {
		boolean res = false;
		String path = getQuranDirectory();
		if (path != null) {
			File dir = new File(path);
			if (dir.exists() && dir.isDirectory()) {
				res = writeNoMediaFile();
			} else {
				if (dir.mkdirs()) {
					res = writeNoMediaFile();
				}
			}
		}
		return res;
	}
	/**
	 * Pages are padded to at least three ASCII digits with the Locale.US NumberFormat, e.g. 5 gives
	 * "005", whatever the device locale.
	 */
	public static String getPageFileName(int pageName,String posfix) {
		String post="";
		if (posfix != null) {
			post = posfix;
		}
		NumberFormat nf = java.text.NumberFormat.getInstance(Locale.US);
		nf.setMinimumIntegerDigits(3);
		return FILE_NAME_PREFIX + nf.format(pageName) + post;
	}

	/**
	 * Adds ".png" before the posfix, so page 5 with null gives "CRD-Juz_01_005.png" and with "_d"
	 * gives "CRD-Juz_01_005.png_d". The US format groups digits, so 1000 would become "1,000".
	 */
	public static String getFormatFileName(int pageName,String posfix) {
		String post="";
		if (posfix != null) {
			post = posfix;
		}
		NumberFormat nf = java.text.NumberFormat.getInstance(Locale.US);
		nf.setMinimumIntegerDigits(3);
		return FILE_NAME_PREFIX + nf.format(pageName) + FILE_NAME_POSFIX
				+ post;
	}

	/**
	 * Creates the cache folder on every call, then returns its full path for the page file.
	 */
	public static String getPageFromAbsolutePath(int pagename,String posfix) {
		new File(getQuranBaseDirectory() + "/cache").mkdirs();
		return getQuranBaseDirectory() + "/cache/" + getFormatFileName(pagename,posfix);
	}
	/**
	 * These fields are static but not final, and both file name builders read them on each call.
	 */
	private static String FILE_NAME_PREFIX = "CRD-Juz_01_";
	private static String FILE_NAME_POSFIX = ".png";

	/**
	 * The cached file is always named with a null posfix, whatever posfix is passed. The image is
	 * stored as a JPEG at quality 50, encrypted, in the page cache where decodeToFile reads it.
	 */
	public static Bitmap getImageFromWeb(int page,String posfix) {
		// The URL is IMG_HOST followed directly by the null-posfix file name.
		String what=ApplicationConstants.IMG_HOST+getFormatFileName(page,null);
		Logger.log(log,"want to download: "+what);
		InputStream is;
		try {
			URL url = new URL(what);
			
			HttpURLConnection urlConnection;
			// Proxy host, port and credentials all come from the QuranSettings singleton, read at
			// connect time.
			if(!QuranSettings.getInstance().isUseProxy()){
				urlConnection = (HttpURLConnection) url.openConnection();
			}else{
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
	                    new InetSocketAddress(QuranSettings.getInstance().getHostname(), QuranSettings.getInstance().getPort()));
				 // Authenticator.setDefault is process-wide, so the credentials go only to a proxy
				 // challenge from the configured proxy host. Host, username and password are read
				 // once, when the authenticator is built.
				 Authenticator authenticator = new Authenticator() {
					 
				        private String hostname=QuranSettings.getInstance().getHostname();
				        private String username=QuranSettings.getInstance().getUsername();
				        private String password=QuranSettings.getInstance().getPassword();
	 
				        @Override
				        public PasswordAuthentication getPasswordAuthentication() {
				            if (getRequestorType() != RequestorType.PROXY
				                    || !hostname.equalsIgnoreCase(getRequestingHost())) {
				                return null;
				            }
				            return (new PasswordAuthentication(username,
				                    password.toCharArray()));
				        }
				    };
				    Authenticator.setDefault(authenticator);
				    
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			}
			
			urlConnection.setRequestMethod("GET");
	        urlConnection.setDoInput(true);
			urlConnection.connect();
			is = urlConnection.getInputStream();
		}catch(NullPointerException e){
			e.printStackTrace();
		return null;
		}catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			
			return null;
		}
		// path is only checked for null here; the write target is the cache path set just below.
		String path = QuranUtils.getQuranDirectory();
		if (failedToWrite) {
			return BitmapFactory.decodeStream(is);
		} else {
			if (path != null) {
				path = getPageFromAbsolutePath(page, null);
				// This creates the width folder and its .nomedia, not the cache folder, which
				// getPageFromAbsolutePath has already made. A failure sets failedToWrite for every
				// later call.
				if (!makeQuranDirectory()) {
					failedToWrite = true;
					Logger.log("[QURAN_UTILS]","makeQuranDirectory()");
					return BitmapFactory.decodeStream(is);
				}
				boolean outputOpened = false;
				try {
					FileOutputStream outputStream;
					outputStream = new FileOutputStream(path);
					// Set only after the output file has opened. A failure after this point deletes
					// the partial file, marks writing as failed and downloads again. The retry then
					// takes the failedToWrite branch, so it recurses only once. If the open itself fails,
					// the still-unread stream is decoded instead.
					outputOpened = true;
					// The network stream is decoded once, so the same Bitmap is both re-encoded
					// for the cache and returned. If decoding returns null, compress throws and
					// the catch below takes the retry path.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					ByteArrayOutputStream blob = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, blob);
					InputStream isOverlay = new ByteArrayInputStream(
							blob.toByteArray());

					/* encrypt then flush */
					QuranUtils.encrypt(isOverlay, outputStream);

					return bitmap;
				} catch (Exception e) {
					Logger.log("[QURAN_UTILS]",e.toString());
					if (outputOpened) {
						new File(path).delete();
						failedToWrite = true;
						return getImageFromWeb(page,posfix);
					} else {
						return BitmapFactory.decodeStream(is);
					}
				}
			} else {
				return BitmapFactory.decodeStream(is);
			}

		}

	}

	public static int imageWidth = 712;
	public static int imageHeight = 1358;

	/**
	 * Private and never reassigned in this class, so getImageFromSD always takes the full-size
	 * decrypt path.
	 */
	private static boolean compress = false;

	/**
	 * The storage state result is discarded, so the path is returned whether or not external
	 * storage is mounted.
	 */
	public static String getQuranBaseDirectory() {
		Environment.getExternalStorageState();
		return Environment.getExternalStorageDirectory()
				+ ApplicationConstants.QURAN_BASE;
	}

	/**
	 * The width folder name is the base path plus "width" plus the screen width parameter. It is
	 * null until QuranScreenInfo has an instance.
	 */
	public static String getQuranDirectory() {

		String quranBase = QuranUtils.getQuranBaseDirectory();
		QuranScreenInfo quranScreenInfo = QuranScreenInfo.getInstance();
		if (quranScreenInfo != null && quranBase != null)
			return quranBase + "width" + quranScreenInfo.getWidthParam();
		else {

			return null;
		}

	}

	/**
	 * Needs QuranScreenInfo only as a readiness check; the URL itself is the same for every
	 * screen.
	 */
	public static String getZipFileUrl() {
		String res = ApplicationConstants.ZIP_HOST;
		QuranScreenInfo quranScreenInfo = QuranScreenInfo.getInstance();
		if (quranScreenInfo == null) {
			res = null;
		} else {
			res = res + "images_all.zip";
		}
		return res;
	}

	/**
	 * Appends the juz number directly to ZIP_HOST, so juz 3 on a 720 minimum width gives ZIP_HOST
	 * + "3&normalizeWidth=720".
	 */
	public static String getZipFileUrlByJuz(Integer juz) {
		String res = ApplicationConstants.ZIP_HOST;
		QuranScreenInfo quranScreenInfo = QuranScreenInfo.getInstance();
		if (quranScreenInfo == null) {
			res = null;
		} else {
			// tablet
			if (quranScreenInfo.getMinWidth() > 800) {
			}
			res = res + juz + "&normalizeWidth=" + quranScreenInfo.getMinWidth();
		}
		return res;
	}
	/**
	 * Starts from an empty string rather than ZIP_HOST, so it returns only the query tail, such as
	 * "3&normalizeWidth=720&uuid=" plus the hash.
	 */
	public static String getZipFileUrlByJuz(Integer juz,String hash) {
		String res = "";
		QuranScreenInfo quranScreenInfo = QuranScreenInfo.getInstance();
		if (quranScreenInfo == null) {
			res = null;
		} else {
			// tablet
			if (quranScreenInfo.getMinWidth() > 800) {
			}
			res = res + juz + "&normalizeWidth=" + quranScreenInfo.getMinWidth()+"&uuid="+hash;
		}
		return res;
	}
	/**
	 * Only builds ZIP_HOST + "uuid=" + hash; no request is sent here.
	 */
	public static String deleteZipFileUrlByJuz(String hash) {
		String res = ApplicationConstants.ZIP_HOST;
		QuranScreenInfo quranScreenInfo = QuranScreenInfo.getInstance();
		if (quranScreenInfo == null) {
			res = null;
		} else {
			// tablet
			if (quranScreenInfo.getMinWidth() > 800) {
			}
			res = res + "uuid="+hash;
		}
		return res;
	}
	public static int pageLoading = 0;

	public static CookieStore cookieStore = null;

	/**
	 * preScale(-1, 1) mirrors across the vertical axis, and createBitmap places the result back in
	 * positive coordinates with filtering. It returns a new Bitmap and leaves the input unchanged.
	 */
	public static Bitmap flipHorizontalImage(Bitmap bitmap) {

		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	/**
	 * null and "" come back unchanged; "ab" gives "Ab".
	 */
	public static String asUpperCaseFirstChar(final String target) {   
		if(target == null || target.length() == 0){
			return target;   
		}
		return Character.toUpperCase(target.charAt(0)) + (target.length() > 1 ? target.substring(1) : "");   
	}

//	for murottal retriveral
	
	public static String MUROTTAL_FILE_EXT=".mp3";
	
	/**
	 * haveAllImages also accepts a folder whose entry count equals this value.
	 */
	public static int imageCount=22;
	
	/**
	 * Works on a mutable copy through a width*height int array. Only exact opaque black and opaque
	 * white swap, so greys, other colors and any translucent pixels stay as they were.
	 */
	public static Bitmap invertBitmap(Bitmap bmp)
	{
	    Bitmap result = bmp.copy(bmp.getConfig(), true) ;

	    int width = result.getWidth();
	    int[] pixels = new int[width * result.getHeight()];
	    result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());

	    // swap pure black and pure white pixels
	    for(int i=0;i<pixels.length;++i) {
	    	if(pixels[i]==0xff000000){
	    		pixels[i]=0xffffffff;
	    	}else if(pixels[i] ==0xffffffff) {
	    		pixels[i]=0xff000000;
	        }
	    }
	    
	    result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());

	    return result ;
	}

	/**
	 * Builds names as the three-digit surah then the three-digit ayah plus ".mp3". The range runs
	 * from the page's first ayah up to, but not including, the next page's first ayah. If the next
	 * page starts at ayah 1, the range runs to the end of the page's surah instead. If a page
	 * starts at ayah 6 and the next at 12, the result is ayahs 6 to 11, six files.
	 */
	public static List<String> getListAyahFromPage(int page){
		NumberFormat nf = java.text.NumberFormat.getInstance(Locale.US);
		nf.setMinimumIntegerDigits(3);
		String surahNo=nf.format(QuranInfo.getSuraNumberFromPage(page));
		int minAyah=QuranInfo.getFirstAyahFromPage(page);
		int maxAyah=QuranInfo.getFirstAyahFromPage(page +1);
		if(maxAyah==1){
			int surahNumber=QuranInfo.getSuraNumberFromPage(page );
			int ayat=QuranInfo.getAyahCountFromNumberSurah(surahNumber);
			maxAyah=ayat+1;
		}
		List<String>listAyahFile=new ArrayList<String>();
		for(int i=minAyah;i<maxAyah;i++){
			String ayahNo=nf.format(i);
			listAyahFile.add(surahNo+ayahNo+QuranUtils.MUROTTAL_FILE_EXT);
		}
		return listAyahFile;
	}

	/**
	 * Picks a half-open ayah range for one surah on one page. If the surah both starts here and
	 * the next surah starts here, the range is the whole surah. If it starts here and continues
	 * onto the next page, the range is 1 up to that page's first ayah: with the next page starting
	 * at ayah 8, the list is 1 to 7. If it started earlier and ends here, the range runs from the
	 * page's first ayah to the surah's end. If no case matches, the range is the page's own ayah
	 * span.
	 */
	public static List<Integer> findAyahFromPageAndSurah(int page,int numberSurah){
		List<Integer>listAyahFile=new ArrayList<Integer>();
		int minAyah=QuranInfo.getFirstAyahFromPage(page);
		int maxAyah=QuranInfo.getFirstAyahFromPage(page +1);
		int currSurahPage=QuranInfo.getPageFromSuraAyah((numberSurah), 1);
		int nextSurahPage=currSurahPage;
		// Surah 114 has no successor, so its next-surah page is taken to be its own start page.
		if(numberSurah<114)
			nextSurahPage=QuranInfo.getPageFromSuraAyah((numberSurah+1), 1);
		Logger.log("page=>"+page);
		Logger.log("currSurahPage=>"+currSurahPage);
		Logger.log("nextSurahPage=>"+nextSurahPage);
		Logger.log("surah=>"+numberSurah);
		if(currSurahPage==page&&currSurahPage==nextSurahPage){
			minAyah=1;
			maxAyah=QuranInfo.getAyahCountFromNumberSurah(numberSurah)+1;
			
		}	else if(currSurahPage==page&&(page +1)==nextSurahPage&&maxAyah==1){
					minAyah=1;
					maxAyah=QuranInfo.getAyahCountFromNumberSurah(numberSurah)+1;
				}else if(currSurahPage==page&&(page +1)<=nextSurahPage){
					minAyah=1;
					maxAyah=QuranInfo.getFirstAyahFromPage(page +1);
				}else if(currSurahPage!=page&&page==nextSurahPage){
					minAyah=QuranInfo.getFirstAyahFromPage(page);
					maxAyah=QuranInfo.getAyahCountFromNumberSurah(numberSurah)+1;
				}else if(currSurahPage!=page&&(page +1)==nextSurahPage&&maxAyah==1){
					minAyah=QuranInfo.getFirstAyahFromPage(page);
					maxAyah=QuranInfo.getAyahCountFromNumberSurah(numberSurah)+1;
				}
		Logger.log("min=>"+minAyah);
		Logger.log("max=>"+maxAyah);
		for(int i=minAyah;i<maxAyah;i++){
			listAyahFile.add(i);
		}
		return listAyahFile;
	}
	
	/**
	 * Like getListAyahFromPage, the upper bound is exclusive. A next-page first ayah of 1 means
	 * the page's last surah ends on this page.
	 */
	public static List<String> getListAyahFromPageAndSurah(int page,int numberSurah){
		
		// Differs from findAyahFromPageAndSurah by returning "SSSAAA.mp3" names and deciding start
		// and end independently.
		int surah=numberSurah;
		NumberFormat nf = java.text.NumberFormat.getInstance(Locale.US);
		nf.setMinimumIntegerDigits(3);
		String surahNo=nf.format(surah);
		int minAyah=QuranInfo.getFirstAyahFromPage(page);
		int maxAyah=QuranInfo.getFirstAyahFromPage(page +1);
		int currSurahPage=QuranInfo.getPageFromSuraAyah((surah), 1);
		Logger.log(log, "surah=>"+surah);
		Logger.log(log, "currSurahPage=>"+currSurahPage);
		Logger.log(log, "current Page=>"+page);
		// surah must be between 1 and the length of SURA_NAMES, or this lookup throws.
		Logger.log(log, "surah name=>"+QuranInfo.SURA_NAMES[surah - 1]);
		// A surah that starts on this page is read from ayah 1, even if an earlier surah's ayahs
		// also appear on the page.
		if(currSurahPage==page)
			minAyah=1;
		
		int nextSurahPage=QuranInfo.getPageFromSuraAyah((surah +1), 1);
		Logger.log(log, "surah=>"+surah);
		Logger.log(log, "nextSurahPage=>"+nextSurahPage);
		Logger.log(log, "current Page=>"+page);
		
		// If the next surah starts on this page or the next page begins at ayah 1, the range runs
		// to the last ayah of this surah.
		if(nextSurahPage==page||maxAyah==1){
			maxAyah=QuranInfo.getAyahCountFromNumberSurah(surah)+1;
		}
		Logger.log(log, "min ayah=>"+minAyah);
		Logger.log(log, "max ayah=>"+maxAyah);
		List<String>listAyahFile=new ArrayList<String>();
		for(int i=minAyah;i<maxAyah;i++){
			String ayahNo=nf.format(i);
			listAyahFile.add(surahNo+ayahNo+QuranUtils.MUROTTAL_FILE_EXT);
		}
		return listAyahFile;
	}
	
	/**
	 * Pads the surah number to three digits under the murottal base URL plus "zips/": 7 gives
	 * "007.zip", 45 gives "045.zip" and 114 gives "114.zip".
	 */
	public static String getUrlSurah(Integer surahNumber){
		
		String res = QuranSettings.instance.getMurottalUrl() + "zips/";
			if (surahNumber < 10) {
				res += "00" + surahNumber + ".zip";
			} else if (surahNumber >= 10 && surahNumber < 100) {
				res += "0" + surahNumber + ".zip";
			} else if (surahNumber >= 100) {
				res += surahNumber + ".zip";
			}
		return res;
	}
	
	/**
	 * Counts the pages from start (inclusive) to end (exclusive) whose files exist in the width
	 * folder, as a percentage. With start 22, end 42 and 15 files present, it returns 75.0. If
	 * start equals end, it returns NaN.
	 */
	public static double getJuzProgress(Context ctx,Juz juz){
		int total=0;
		for(int i=juz.getStart();i<juz.getEnd();i++){
			String path=QuranUtils.getQuranDirectory();
			String what=path + "/" + QuranUtils.getFormatFileName(i,null);
			File bitmapFile = new File(what);
			if(bitmapFile.exists())
				total++;
		}
		return 100.0*total/(juz.getEnd()-juz.getStart());
		
	}
	
	/**
	 * Same count as the overload above, but it also logs each checked path.
	 */
	public static double getJuzProgress(Juz juz){
		int total=0;
		for(int i=juz.getStart();i<juz.getEnd();i++){
			String path=QuranUtils.getQuranDirectory();
			String what=path + "/" + QuranUtils.getFormatFileName(i,null);
			Logger.log(what);
			File bitmapFile = new File(what);
			if(bitmapFile.exists())
				total++;
		}
		return 100.0*total/(juz.getEnd()-juz.getStart());
		
	}
	
	/**
	 * True only when every page in the range exists; NaN from an empty range compares false.
	 */
	public static boolean isJuzDownloaded(Context ctx,Juz juz){
		return getJuzProgress(ctx,juz)>=100;
	}
	public static boolean isJuzDownloaded(Juz juz){
		return getJuzProgress(juz)>=100;
	}
	
	/**
	 * Checks pages 1 through 604 and returns the number of existing files as a double, not a
	 * percentage.
	 */
	public static double getAllDownloadProgress(){
		
		int total=0;
		for(int i=1;i<605;i++){
			String path=QuranUtils.getQuranDirectory();
			String what=path + "/" + QuranUtils.getFormatFileName(i,null);
			File bitmapFile = new File(what);
			if(bitmapFile.exists())
				total++;
		}
		return 1.0*total;
	}
	
	/**
	 * Parses the "data" array of the asset json/juz.json into Juz objects. A JSONException yields
	 * an empty list instead of an error.
	 */
	public static List<Juz> generateJuz(Context ctx){
		JSONObject jo=null;
		List<Juz>juzs=null;
		try {
			jo = new JSONObject(com.fenvibex.android.utils.CommonUtils.getJsonFromAssets(ctx, "json/juz.json"));
			juzs=JsonUtils.parse(jo.optJSONArray("data"), Juz.class);
		} catch (JSONException e) {
			e.printStackTrace();
			juzs=new ArrayList<Juz>();
		}
		return juzs;
	}
}
