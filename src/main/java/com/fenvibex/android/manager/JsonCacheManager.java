package com.fenvibex.android.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.listeners.JsonCacheManagerListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads a JSON object from its cache file (in the app's cache folder, under "json/") when that
 * holds one, else through the ConnectionManager, whose answer is then cached. The listener gets the
 * object on the UI thread; it is not called when neither gives valid JSON.
 */
public class JsonCacheManager {
	private File cacheFile;
	private ConnectionManager connectionManager;
	private JsonCacheManagerListener jsonCacheManagerListener;

	public JsonCacheManager(Context context, String cacheFileName) {
		cacheFile = new File(new File(context.getCacheDir(), "json"), cacheFileName);
	}

	public void loadJSONObject() {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return load();
			}

			@Override
			protected void onPostExecute(JSONObject jsonObject) {
				if (jsonObject != null && jsonCacheManagerListener != null)
					jsonCacheManagerListener.onLoaded(jsonObject);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private JSONObject load() {
		if (cacheFile.exists()) {
			try {
				return new JSONObject(read(cacheFile));
			} catch (IOException | JSONException e) {
				Logger.log(this, "bad cache " + cacheFile + ": " + e);
				cacheFile.delete();
			}
		}
		if (connectionManager == null || !connectionManager.request())
			return null;
		String body = connectionManager.getResponseString();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(body);
		} catch (JSONException e) {
			Logger.log(this, "bad json: " + e);
			return null;
		}
		try {
			write(cacheFile, body);
		} catch (IOException e) {
			Logger.log(this, "cannot cache " + cacheFile + ": " + e);
		}
		return jsonObject;
	}

	private static String read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Writes a temp file and renames it, so a cache file is always whole. */
	private static void write(File file, String body) throws IOException {
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(body.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("rename failed");
		}
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void setJsonCacheManagerListener(JsonCacheManagerListener jsonCacheManagerListener) {
		this.jsonCacheManagerListener = jsonCacheManagerListener;
	}
}
