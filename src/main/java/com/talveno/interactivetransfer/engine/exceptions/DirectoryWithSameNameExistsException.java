package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A file cannot be placed because a directory of the same name is in its place. It is an error,
 * not a warning, so listeners treat it as fatal.
 */
public class DirectoryWithSameNameExistsException extends TransferException {

	public DirectoryWithSameNameExistsException(String message) {
		super(message);
	}
}
