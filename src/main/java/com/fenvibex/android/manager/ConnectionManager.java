package com.fenvibex.android.manager;

import android.content.Context;

import com.fenvibex.android.enums.ResponseType;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.listeners.ConnectionListener;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP GET with the given request headers (a "Range" header resumes a download). request()
 * blocks, so it is called off the UI thread. A body with code 200 or 206 is read into the response
 * string (ResponseType.STRING) or handed to the ConnectionListener (ResponseType.CUSTOM).
 */
public class ConnectionManager {
	private String url;
	private ResponseType responseType = ResponseType.STRING;
	private Map<String, String> headerData = new LinkedHashMap<String, String>();
	private ConnectionListener connectionListener;
	private volatile boolean requestCancel = false;
	private long totalDownload = 0;
	private String responseString;

	public ConnectionManager(Context context) {
	}

	public boolean request() {
		return request(url);
	}

	/** Returns true when the server answered 200 or 206 and the body was read or handed on. */
	public boolean request(String url) {
		this.url = url;
		responseString = null;
		if (requestCancel)
			return false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			for (Map.Entry<String, String> header : headerData.entrySet())
				conn.setRequestProperty(header.getKey(), header.getValue());
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
				Logger.log(this, "request " + url + " => " + responseCode);
				return false;
			}
			totalDownload = totalLength(conn);
			InputStream is = new CancelableInputStream(conn.getInputStream());
			try {
				if (responseType == ResponseType.CUSTOM) {
					if (connectionListener != null)
						connectionListener.onCustomRequest(this, responseCode, is);
				} else {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int len;
					while ((len = is.read(buf)) > 0)
						out.write(buf, 0, len);
					responseString = out.toString("UTF-8");
				}
			} finally {
				is.close();
			}
			return true;
		} catch (IOException e) {
			Logger.log(this, "request " + url + " failed: " + e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** The whole file's length: for a 206 answer the total of its Content-Range, not the part sent. */
	private static long totalLength(HttpURLConnection conn) {
		String range = conn.getHeaderField("Content-Range");
		if (range != null && range.indexOf('/') >= 0) {
			try {
				return Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
			} catch (NumberFormatException e) {
				// "*" or garbage: fall back to the length of this response
			}
		}
		return Math.max(0, conn.getContentLengthLong());
	}

	/** Fails the next read once the request is cancelled, so a reader stops without taking it as the end. */
	private class CancelableInputStream extends FilterInputStream {
		CancelableInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			if (requestCancel)
				throw new IOException("request cancelled");
			return super.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (requestCancel)
				throw new IOException("request cancelled");
			return super.read(b, off, len);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setResponseType(ResponseType responseType) {
		this.responseType = responseType;
	}

	public void addHeaderData(String name, String value) {
		headerData.put(name, value);
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public void setRequestCancel(boolean requestCancel) {
		this.requestCancel = requestCancel;
	}

	public long getTotalDownload() {
		return totalDownload;
	}

	public String getResponseString() {
		return responseString;
	}
}
