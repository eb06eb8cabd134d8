package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.mobilize.ddsclient.connection.ConnectionException;
import com.talveno.mobilize.ddsclient.connection.Port;

/**
 * Makes UDP ports. No UDP transport is available, so every call fails and the client falls back
 * to TCP.
 */
public class UdpFactory {

	public static Port createUdp(String host, int port) throws ConnectionException {
		throw new ConnectionException("UDP transport is not available for " + host + ":" + port);
	}
}
