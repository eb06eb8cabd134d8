package com.talveno.mobilize.ddsclient.connection;

/**
 * No channel could be opened to the host.
 */
public class CannotOpenChannelException extends ConnectionException {
	public CannotOpenChannelException(String message, Throwable cause) {
		super(message, cause);
	}
}
