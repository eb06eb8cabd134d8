package com.talveno.jsf.services.protocoltunnel.handlers;

import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;

import java.io.IOException;

/**
 * Server side of one request and reply on an accepted connection: acceptRequestHeader, the
 * request's packets read, prepareResponseHeader with the exact body size, the packets written,
 * finishResponse.
 */
public interface ServerProtocolHandler extends TunnelInputStream, TunnelOutputStream
{
	void setAcceptedConnection(AcceptedConnection acceptedConnection);

	boolean acceptRequestHeader() throws IOException;

	void prepareResponseHeader(int bytesToTransmit) throws IOException;

	void finishResponse() throws IOException;

	void close();
}
