package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A fault the transfer goes on after; the engine puts it in its warning list.
 */
public class TransferWarning extends Exception {

	public TransferWarning(String message) {
		super(message);
	}

	public TransferWarning(String message, Throwable cause) {
		super(message, cause);
	}
}
