/*
 * Shows one page's tafsir in a ListView, one text line per row, reading a cached file and
 * downloading it first when the file is missing or empty. showTafsir fills the tafsir list, and
 * TafsirNewViewFlips calls it off the UI thread. loadTafsirToView then binds that list with a
 * SimpleAdapter. getReader chooses between cache and network, and getTextFromWeb writes the
 * response to the cache path. Only the (Context, int) constructor sets context; with the others it
 * stays null until setContext is called.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.fenvibex.android.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class TafsirNewView extends ListView {
	private Context context;
	/**
	 * Each row map has the single key "content", which loadTafsirToView binds to R.id.textContent.
	 */
	private ArrayList<HashMap<String, String>> tafsir = new ArrayList<HashMap<String, String>>();
	private int index;

	public TafsirNewView(Context context) {
		super(context);
	}

	public TafsirNewView(Context context, int index) {
		super(context);
		this.index = index;
		this.context = context;
		// Wraps its width and fills its parent's height.
		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(param);
	}

	public TafsirNewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TafsirNewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected boolean availableInternetConnection() {
		// Needs context to have been set, or this throws NullPointerException.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();

	}

	public void showTafsir(int page) throws IOException {
		BufferedReader br;
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		// The cache file name is derived from the page number with a .txt suffix.
		String filename = QuranUtils.getPageFileName(page, ".txt");

		// Tafsir text using cache or network  
		final File file = new File(QuranUtils.getTafsirNewDirectory() + "/" + filename);
		br = this.getReader(file, filename);
		if (br != null) {
			String line = null;
			while ((line = br.readLine()) != null) {
				HashMap<String, String> row = new HashMap<String, String>();
				// U+FFFD is the Unicode replacement character that FileReader produces for bytes
				// it cannot decode in the default charset. Here it is shown as a double quote.
				line = line.replace('\uFFFD', '\"');
				row.put("content", line);
				Logger.log(this, "content=>" + line);
				data.add(row);
			}
			br.close();
			// Replaced only after a full read. When the reader is null, the previous page's rows
			// stay in place.
			tafsir = data;
		}
	}

	/**
	 * Sets the adapter on this view, so it has to run on the UI thread, after showTafsir.
	 */
	public void loadTafsirToView() {
			String[] from = { "content" };
			int[] to = { R.id.textContent };
			SimpleAdapter adapter = new SimpleAdapter(context, tafsir, R.layout.tafsirnew_row, from, to);
			this.setAdapter(adapter);
			this.invalidateViews();
	}
	
	private BufferedReader getReader(File file, String filename) {
		BufferedReader reader = null;
		// A missing or empty file is downloaded first when a network is connected, and offline it
		// returns null. After a download attempt the file is opened anyway, and a failed download
		// ends in the caught FileNotFoundException with null returned.
		if (!file.exists() || file.length() == 0) {
			if (availableInternetConnection()) {
				this.getTextFromWeb(filename);
			} else
				return reader;
		}
		try {
			Log.d("quran_utils", file.getAbsolutePath() + " okok");
			reader = new BufferedReader(new FileReader(file));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return reader;
	}

	public void getTextFromWeb(String filename) {
		// The server constant is joined with the page file name, and the request goes direct or
		// through the HTTP proxy from QuranSettings.
		String urlString = ApplicationConstants.TAFSIRNEW_SERVER + filename;
		Log.d("quran_utils", "want to download: " + urlString);

		URL url;
		HttpURLConnection urlConnection;
		InputStream is = null;		

		try {
			url = new URL(urlString);
			if (!QuranSettings.getInstance().isUseProxy()) {
				urlConnection = (HttpURLConnection) url.openConnection();

			} else {
				
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(QuranSettings.getInstance().getHostname(), QuranSettings
						.getInstance().getPort()));

				Authenticator authenticator = new Authenticator() {

					private String hostname = QuranSettings.getInstance().getHostname();
					private String username = QuranSettings.getInstance().getUsername();
					private String password = QuranSettings.getInstance().getPassword();

					@Override
					public PasswordAuthentication getPasswordAuthentication() {
						// Credentials are given only to proxy challenges from the configured host
						// name.
						if (getRequestorType() != RequestorType.PROXY
								|| !hostname.equalsIgnoreCase(getRequestingHost())) {
							return null;
						}
						return (new PasswordAuthentication(username, password.toCharArray()));
					}

				};

				// Authenticator.setDefault is process-wide, so the credentials go only to a proxy
				// challenge from the configured proxy host.
				Authenticator.setDefault(authenticator);

				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			}
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();

			is = urlConnection.getInputStream();

		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String path = QuranUtils.getTafsirNewDirectory() + "/" + filename;

		// When is is null the output file is still created. is.read then throws a
		// NullPointerException that is caught below, leaving an empty file, which getReader treats
		// as missing on the next call.
		if (is == null) {

			Log.d("quran_utils", "is null");
		} else

			Log.d("quran_utils", "is achieved, " + path);

		// create a file
		FileOutputStream output;
		try {
			// FileOutputStream truncates any existing file. If it cannot be opened, for instance
			// because the directory is missing, nothing is written.
			output = new FileOutputStream(path);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return;
		}

		byte[] buf = new byte[1024];
		int readlen;
		try {
			Log.d("quran_utils", "nympe sini");
			// Copies in 1024-byte chunks until read returns -1.
			while ((readlen = is.read(buf)) > 0) {
				Log.d("quran_utils", "writing downloaded text");
				output.write(buf, 0, readlen);
			}

			output.flush();
			output.close();
			is.close();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
			// A download cut off midway is not kept, or the truncated text would pass for the page.
			try {
				output.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			new File(path).delete();
		}

	}

	public void setContext(Context context) {
		this.context = context;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	

}
