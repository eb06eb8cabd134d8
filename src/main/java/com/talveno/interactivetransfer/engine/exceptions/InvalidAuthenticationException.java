package com.talveno.interactivetransfer.engine.exceptions;

/**
 * The target refused the user name or password.
 */
public class InvalidAuthenticationException extends TransferException {

	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
