package com.talveno.mobilize.ddsclient.connection;

/**
 * The keys could not be loaded or the SSL handshake failed.
 */
public class InvalidCertificateException extends ConnectionException {
	public InvalidCertificateException(String message) {
		super(message);
	}
}
