/*
 * Holds the settings of an HTTP proxy as plain mutable fields with getters and setters. Nothing is
 * checked here, and ProxyValidation judges the values. The flags start false and the strings start
 * empty, so the fields are null only if a setter passes null.
 */
package com.talronor.proxy.models;

/**
 * Einstellungen eines HTTP-Proxys.
 */
public class Proxy {

	private boolean withProxy = false;
	private boolean withAuthentication = false;
	private String host = "";
	/**
	 * The port is kept as text, as typed in the dialog. Converting and range-checking it is left
	 * to the validation.
	 */
	private String port = "";
	private String user = "";
	private String password = "";

	public boolean isWithProxy() {
		return withProxy;
	}

	public void setWithProxy(boolean withProxy) {
		this.withProxy = withProxy;
	}

	public boolean isWithAuthentication() {
		return withAuthentication;
	}

	public void setWithAuthentication(boolean withAuthentication) {
		this.withAuthentication = withAuthentication;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
