/*
 * Checked exception for an HTTP authentication failure, carrying only a message.
 */
package com.talveno.mobilize.jte.exception;

public class HttpAuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpAuthenticationException(String message) {
		super(message);
	}
}
