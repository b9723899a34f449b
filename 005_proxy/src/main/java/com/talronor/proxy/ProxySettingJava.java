/*
 * Copies a Proxy model's settings into JVM-wide HTTP proxy system properties and sets the default
 * connect and read timeouts. Each proxy set call first blanks all five proxy properties, so values
 * from an earlier call do not carry over. Timeouts are handled separately and have their own reset
 * to -1.
 */
package com.talronor.proxy;

import com.talronor.proxy.models.Proxy;

public class ProxySettingJava {
	
	public static final String PROXY_HOST = "http.proxyHost";
	public static final String PROXY_PORT = "http.proxyPort";
	public static final String PROXY_USER = "http.proxyUser";
	public static final String PROXY_USER_NAME = "http.proxyUserName";
	public static final String PROXY_PWD = "http.proxyPassword";
	public static final String TIMEOUT_CONNECT = "sun.net.client.defaultConnectTimeout";
	public static final String TIMEOUT_READ = "sun.net.client.defaultReadTimeout";
	
	public void setProxyInJSP(Proxy proxy) {
		resetProxyInJSP();
		if (proxy.isWithProxy()) {
			System.setProperty(PROXY_HOST, proxy.getHost());
			System.setProperty(PROXY_PORT, proxy.getPort());
			if (proxy.isWithAuthentication()) {
				System.setProperty(PROXY_USER, proxy.getUser());
				System.setProperty(PROXY_USER_NAME, proxy.getUser());
				System.setProperty(PROXY_PWD, proxy.getPassword());
			}
		}
	}
	
	/**
	 * Applies the proxy first and then the timeout, which follows setTimeoutInJSP's rules.
	 */
	public void setProxyInJSP(Proxy proxy, String timeout) {
		setProxyInJSP(proxy);
		setTimeoutInJSP(timeout);
	}
	
	public void resetProxyInJSP() {
		System.setProperty(PROXY_HOST, "");
		System.setProperty(PROXY_PORT, "");
		System.setProperty(PROXY_USER, "");
		System.setProperty(PROXY_USER_NAME, "");
		System.setProperty(PROXY_PWD, "");
	}
	
	public void setTimeoutInJSP(String timeout) {
		// Only the emptiness test uses the trimmed text, while parseInt gets the raw string. For
		// example, "30" becomes 30000 ms, and "0" or a negative value leaves both properties
		// unchanged.
		if (!timeout.trim().isEmpty()) {
			// timeout is given in seconds, the properties expect milliseconds
			int timeoutInMS = Integer.parseInt(timeout) * 1000;
			if (timeoutInMS > 0) {
				System.setProperty(TIMEOUT_CONNECT, String.valueOf(timeoutInMS));
				System.setProperty(TIMEOUT_READ   , String.valueOf(timeoutInMS));
			}
		}
	}
		
	public void resetTimeoutInJSP() {
		System.setProperty(TIMEOUT_CONNECT, "-1");
		System.setProperty(TIMEOUT_READ   , "-1");
	}
	
}
