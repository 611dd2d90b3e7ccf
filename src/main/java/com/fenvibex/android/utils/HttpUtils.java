package com.fenvibex.android.utils;

/**
 * The HTTP proxy settings: whether a proxy is used, whether it needs authentication, and its host,
 * port, user name and password.
 */
public class HttpUtils {
	private boolean useProxy;
	private boolean useAuthProxy;
	private String hostname;
	private int port;
	private String username;
	private String password;

	public HttpUtils() {
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public boolean isUseAuthProxy() {
		return useAuthProxy;
	}

	public void setUseAuthProxy(boolean useAuthProxy) {
		this.useAuthProxy = useAuthProxy;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
