package com.talveno.mobilize.ddsclient.connection;

/**
 * The PC refused the user.
 */
public class AccessDenyException extends ConnectionException {
	public AccessDenyException(String message) {
		super(message);
	}
}
