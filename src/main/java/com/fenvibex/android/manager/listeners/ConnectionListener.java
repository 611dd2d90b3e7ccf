package com.fenvibex.android.manager.listeners;

import com.fenvibex.android.manager.ConnectionManager;

import java.io.InputStream;

/**
 * Receives the body of a ResponseType.CUSTOM request, with the HTTP response code, on the thread
 * that made the request.
 */
public interface ConnectionListener {
	void onCustomRequest(ConnectionManager connectionManager, int requestCode, InputStream is);
}
