/*
 * DdsClientException subtype with message and message-with-cause constructors; its inherited
 * failedAt starts at 1.
 */
package com.talveno.mobilize.ddsclient.core.exception;

public class DdsAuthorizationException extends DdsClientException {
	public DdsAuthorizationException(String message) {
		super(message);
	}

	public DdsAuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
