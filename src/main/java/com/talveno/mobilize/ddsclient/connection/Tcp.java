package com.talveno.mobilize.ddsclient.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

/**
 * A TCP channel to the PC.
 */
public class Tcp extends Port {
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final String[] STRONG_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};

	private final Socket raw;
	private Socket current;

	public Tcp(InetSocketAddress address, String loggerName) throws IOException {
		raw = new Socket();
		try {
			raw.connect(address, CONNECT_TIMEOUT_MS);
		} catch (IOException ex) {
			raw.close();
			throw ex;
		}
		current = raw;
	}

	@Override
	public void initializeSSL(String host, int port, SSLContext sslContext, SSLMode mode) throws Exception {
		// a validating handshake must not resume a session that another one made without validation
		if (validateCertificate)
			forgetSessions(sslContext.getClientSessionContext(), host, port);
		SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(current, host, port, true);
		ssl.setUseClientMode(true);
		if (mode == SSLMode.STRONG)
			ssl.setEnabledProtocols(STRONG_PROTOCOLS);
		beginHandshake();
		try {
			ssl.startHandshake();
		} finally {
			endHandshake();
		}
		current = ssl;
	}

	private static void forgetSessions(SSLSessionContext cache, String host, int port) {
		for (Enumeration<byte[]> ids = cache.getIds(); ids.hasMoreElements();) {
			SSLSession session = cache.getSession(ids.nextElement());
			if (session != null && port == session.getPeerPort() && host.equalsIgnoreCase(session.getPeerHost()))
				session.invalidate();
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return current.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return current.getOutputStream();
	}

	@Override
	public void setTimeout(int timeoutInMS) throws IOException {
		current.setSoTimeout(timeoutInMS);
	}

	@Override
	public void close() throws IOException {
		try {
			current.close();
		} finally {
			raw.close();
		}
	}
}
