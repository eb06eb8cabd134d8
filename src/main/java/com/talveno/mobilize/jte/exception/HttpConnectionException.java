/*
 * Checked exception for an HTTP connection failure, carrying only a message.
 */
package com.talveno.mobilize.jte.exception;

public class HttpConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpConnectionException(String message) {
		super(message);
	}
}
