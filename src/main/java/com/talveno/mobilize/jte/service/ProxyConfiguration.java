package com.talveno.mobilize.jte.service;

import java.net.Proxy;

/**
 * Proxy settings. Defaults are no proxy, HTTP type, port 8080 and no authentication.
 */
public class ProxyConfiguration {

	public enum ProxySetting {
		NO_PROXY,
		SYSTEM_PROXY,
		MANUAL_PROXY
	}

	protected ProxySetting proxySetting = ProxySetting.NO_PROXY;
	protected Proxy.Type type = Proxy.Type.HTTP;
	protected String server = null;
	protected int port = 8080;
	protected boolean isAuthenticated = false;
	protected String username = null;
	protected String password = null;

	public ProxySetting getProxySetting() {
		return proxySetting;
	}

	public void setProxySetting(ProxySetting proxySetting) {
		this.proxySetting = proxySetting;
	}

	public Proxy.Type getType() {
		return type;
	}

	public void setType(Proxy.Type type) {
		this.type = type;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean getIsAuthenticated() {
		return isAuthenticated;
	}

	public void setIsAuthenticated(boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;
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
