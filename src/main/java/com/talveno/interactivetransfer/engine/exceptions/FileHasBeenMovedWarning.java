package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A file of the transfer was moved away from its source while it was sent.
 */
public class FileHasBeenMovedWarning extends TransferWarning {

	public FileHasBeenMovedWarning(String message) {
		super(message);
	}
}
