package com.talveno.jsf.services.protocoltunnel.handlers;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Client side of one request and reply: prepareRequestHeader with the exact body size, the packets
 * written, finishRequest, acceptResponseHeader, then the reply's packets read.
 */
public interface ClientProtocolHandler extends TunnelInputStream, TunnelOutputStream
{
	void setPeer(String peerHost, int peerPort);

	void setSessionId(String sessionId);

	void prepareRequestHeader(int bytesToTransmit) throws IOException;

	void finishRequest() throws IOException;

	boolean acceptResponseHeader() throws IOException;

	InetAddress getLocalInetAddress();
}
