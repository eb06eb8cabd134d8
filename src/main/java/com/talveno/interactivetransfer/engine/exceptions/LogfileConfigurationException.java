package com.talveno.interactivetransfer.engine.exceptions;

/**
 * The engine's local log file or logging level cannot be set up.
 */
public class LogfileConfigurationException extends TransferException {

	public LogfileConfigurationException(String message) {
		super(message);
	}

	public LogfileConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
