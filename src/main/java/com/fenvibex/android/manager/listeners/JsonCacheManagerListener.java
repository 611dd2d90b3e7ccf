package com.fenvibex.android.manager.listeners;

import org.json.JSONObject;

/**
 * Receives the JSON object that JsonCacheManager loaded, on the UI thread.
 */
public interface JsonCacheManagerListener {
	void onLoaded(JSONObject jsonObject);
}
