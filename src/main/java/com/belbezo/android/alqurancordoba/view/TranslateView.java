/*
 * Shows one page of translation text as a list, with one row per line of the page's text file.
 * showTerjemah looks for the file in the translation directory and downloads it first when it is
 * missing or empty and a network is connected. It then reads the lines into the row list, which
 * loadTranslateToView binds to the ListView through a SimpleAdapter. The Context used for network
 * checks and for the adapter is set only by the (Context, int) constructor or setContext, so views
 * built by the other constructors need setContext before use.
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

public class TranslateView extends ListView {	
	private int index;	
	
	private Context context;
	
	/**
	 * Rows shown by loadTranslateToView, each a map with a single "content" entry; they are
	 * replaced only when a page file was actually read.
	 */
	private ArrayList<HashMap<String, String>>
 	translate = new ArrayList<HashMap<String, String>>();
	
	public TranslateView(Context context) {
		super(context);		
	}
	
	public TranslateView(Context context, int index) {
		super(context);		
		this.index = index;
		this.context = context;
		setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public TranslateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TranslateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	
	
	protected boolean availableInternetConnection(){
		ConnectivityManager cm =
				 (ConnectivityManager)context.getSystemService(
											  Context.CONNECTIVITY_SERVICE);
			   // True only when an active network exists and reports itself both available and
			   // connected.
			   return cm.getActiveNetworkInfo() != null
						  && cm.getActiveNetworkInfo().isAvailable()
						  && cm.getActiveNetworkInfo().isConnected();
	}
	
	
	/**
	 * Does file and possibly network I/O; in this code it runs from a background task, and
	 * loadTranslateToView is called afterwards to display the rows.
	 */
	public void showTerjemah(int page) throws IOException {
		ArrayList<HashMap<String, String>>
		data = new ArrayList<HashMap<String, String>>();
		String filename = QuranUtils.getPageFileName(page, ".txt");
		
    	File file = new File(QuranUtils.getTranslateDirectory()+"/"+filename);   	
    	BufferedReader br = getReader(file, filename);
    	
    	// A null reader (no file and no connection, or a file still absent after downloading)
    	// leaves the previous rows in place.
    	if(br != null){    	
    	String line = "";        	
        	while((line=br.readLine()) != null){     
        		HashMap<String, String> row = new HashMap<String, String>();                		
        		// Replacement characters (U+FFFD) from undecodable bytes are shown as double
        		// quotes.
        		line = line.replace('\ufffd', '\"');
        		row.put("content", line);
        		Logger.log(this, "content=>"+line);        		        		
        		data.add(row); 
        	}
        	br.close();
        	translate = data;
    	}
	}

	
	public void loadTranslateToView(){
		String[] from = {"content"};          		
		int[] to = {R.id.textContent};
		SimpleAdapter adapter = new SimpleAdapter(context, translate, R.layout.translate_row, from,to);
		this.setAdapter(adapter);
		this.invalidateViews();

	}
	
	private BufferedReader getReader(File file, String filename){
		BufferedReader reader = null;
		// A missing or empty file triggers a download attempt; without a connection null is
		// returned at once.
		if(!file.exists() || file.length()==0) {	
			
			if(availableInternetConnection()){
				getTextFromWeb(filename);           	
				
			}
			else {
				return reader;
			} 
		}
		// If the download did not create the file, opening it fails and null is returned.
		try {			
			Log.d("quran_utils",file.getAbsolutePath()+" okok");
			reader = new BufferedReader( new FileReader(file) ); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		
		return reader;
		
	}

	public void getTextFromWeb(String filename) {	    		
		// The URL is the translation host followed by the page file name, the same name used for
		// the local copy.
		String urlString = ApplicationConstants.TRANSLATE_HOST + filename;
		
		Log.d("quran_utils", "want to download: "+ urlString);
		InputStream is = null;

		try {          	
			
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = null;
			// Connects directly unless the settings ask for an HTTP proxy, whose host and port
			// also come from the settings.
			if(!QuranSettings.getInstance().isUseProxy() ){
				
				urlConnection = (HttpURLConnection) url.openConnection();
				
			}
			else {					
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(QuranSettings.getInstance().getHostname(),QuranSettings.getInstance().getPort()));				

				Authenticator authenticator = new Authenticator() {
					// Credentials are read once when this authenticator is created, so each
					// download call picks up the settings current at that time.
					private String hostname = QuranSettings.getInstance().getHostname();
					private String username = QuranSettings.getInstance().getUsername();
					private String password = QuranSettings.getInstance().getPassword();

					public PasswordAuthentication getPasswordAuthentication() {
						if (getRequestorType() != RequestorType.PROXY
								|| !hostname.equalsIgnoreCase(getRequestingHost())) {
							return null;
						}
						return (new PasswordAuthentication(username, password.toCharArray()));
					}
				};
				// Installs the proxy credentials as the process-wide default authenticator; they go only
				// to a proxy challenge from the configured proxy host.
				Authenticator.setDefault(authenticator);
				
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			}


			// Any failure while connecting is only logged, leaving the input stream null.
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			is = urlConnection.getInputStream();
			
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		String path = QuranUtils.getTranslateDirectory()+"/" +  filename;

		if (is == null) {
			Log.d("quran_utils","is null");
		}else{
			Log.d("quran_utils","is achieved, "+path);
		}

		FileOutputStream output;
		try {
			// Creates or truncates the local file; if it cannot be opened the download is dropped.
			output = new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		byte[] buf = new byte[1024];
		
		try {
			Log.d("quran_utils","nympe sini");
			int readlen;
			// Copies the response in 1024-byte chunks until read reports no more data.
			while ((readlen = is.read(buf)) > 0){
				Log.d("quran_utils","writing downloaded text");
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
