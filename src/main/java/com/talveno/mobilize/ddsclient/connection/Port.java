package com.talveno.mobilize.ddsclient.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLContext;

/**
 * A channel to the PC. It starts in clear text; initializeSSL lays TLS over whatever the channel
 * is at that moment, so it can be done again later on the same channel.
 */
public abstract class Port {

	public static enum Type {
		TCP, UDP
	}

	/** STRONG allows TLS 1.2 and 1.3 only. */
	public static enum SSLMode {
		STRONG
	}

	/** Set while a handshake runs on this thread with certificate validation off. */
	private static final ThreadLocal<Boolean> NOT_VALIDATING = new ThreadLocal<Boolean>();

	protected boolean validateCertificate = true;

	public void setValidateCertificate(boolean validateCertificate) {
		this.validateCertificate = validateCertificate;
	}

	/**
	 * Tells a trust manager whether the handshake running on the calling thread validates the
	 * server's certificate.
	 */
	public static boolean isValidating() {
		return NOT_VALIDATING.get() == null;
	}

	protected void beginHandshake() {
		if (!validateCertificate)
			NOT_VALIDATING.set(Boolean.TRUE);
	}

	protected void endHandshake() {
		NOT_VALIDATING.remove();
	}

	public abstract void initializeSSL(String host, int port, SSLContext sslContext, SSLMode mode) throws Exception;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/** Read time-out in milliseconds, 0 for none. */
	public abstract void setTimeout(int timeoutInMS) throws IOException;

	public abstract void close() throws IOException;
}
