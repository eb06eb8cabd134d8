package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A transfer failed more often than its restarts allow.
 */
public class MaximumRetriesExceededException extends TransferException {

	public MaximumRetriesExceededException(String message) {
		super(message);
	}

	public MaximumRetriesExceededException(String message, Throwable cause) {
		super(message, cause);
	}
}
