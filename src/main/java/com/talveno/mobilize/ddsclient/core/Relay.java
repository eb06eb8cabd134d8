package com.talveno.mobilize.ddsclient.core;

/**
 * A relay through which the PC of a target host can be reached.
 */
public class Relay {
	private final String host;
	private final int port;

	public Relay(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
