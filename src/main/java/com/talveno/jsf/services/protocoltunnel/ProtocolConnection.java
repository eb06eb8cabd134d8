package com.talveno.jsf.services.protocoltunnel;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * One end of a tunnel: the client side carries a local stream to the peer, the server side serves
 * an accepted connection. Encoding takes raw bytes into the tunnel, decoding gives them back.
 * Listeners hear the "state" property change.
 */
public interface ProtocolConnection
{
	enum State { INITIALIZED, CONNECTING, HANDSHAKING, TUNNELLING, CLOSED }

	/** Whether a connection class speaks the protocol a new connection starts with. */
	enum Support { SUPPORTED, UNSUPPORTED }

	void setPeerHost(String host);

	void setPeerPort(int port);

	void setClient(boolean isClient);

	boolean setupClient() throws IOException;

	boolean setupServer(AcceptedConnection acceptedConnection, String streamId) throws IOException;

	State getState();

	/** Fills the buffer with raw bytes from the tunnel; returns the count, or -1 at the end. */
	int decodeProtocolStream(byte[] buffer) throws IOException;

	/** Sends the first n bytes of the buffer through the tunnel; returns n, or -1 when interrupted. */
	int encodeProtocolStream(byte[] buffer, int n) throws IOException;

	void terminate();

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	long getCurrentTransferRate();

	Support isSupported(InputStream input);

	long getLastAccessTime();

	InetAddress getLocalInetAddress();

	String getSessionId();
}
