package com.talveno.interactivetransfer.engine.exceptions;

/**
 * The remote side cannot store a file under its name.
 */
public class RemoteCannotUseFilenameWarning extends TransferWarning {

	public RemoteCannotUseFilenameWarning(String message) {
		super(message);
	}
}
