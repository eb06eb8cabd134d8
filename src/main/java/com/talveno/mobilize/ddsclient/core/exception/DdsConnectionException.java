/*
 * DdsClientException subtype with message and message-with-cause constructors; it adds no fields
 * or behaviour of its own.
 */
package com.talveno.mobilize.ddsclient.core.exception;

public class DdsConnectionException extends DdsClientException {

	public DdsConnectionException(String message) {
		super(message);
	}

	public DdsConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
