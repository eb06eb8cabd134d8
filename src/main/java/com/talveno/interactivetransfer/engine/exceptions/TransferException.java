package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A fault that stops a transfer; the engine puts it in its error list.
 */
public class TransferException extends Exception {

	public TransferException(String message) {
		super(message);
	}

	public TransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
