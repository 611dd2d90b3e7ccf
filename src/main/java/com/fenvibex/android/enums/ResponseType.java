package com.fenvibex.android.enums;

/**
 * What ConnectionManager does with a response body: STRING reads it into the response string,
 * CUSTOM hands the stream to the ConnectionListener.
 */
public enum ResponseType {
	STRING, CUSTOM
}
