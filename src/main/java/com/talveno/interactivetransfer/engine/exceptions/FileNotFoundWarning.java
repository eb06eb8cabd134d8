package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A file of the transfer does not exist at the source.
 */
public class FileNotFoundWarning extends TransferWarning {

	public FileNotFoundWarning(String message) {
		super(message);
	}
}
