package com.talveno.interactivetransfer.engine.exceptions;

/**
 * The remote transfer agent reported a fault.
 */
public class RemoteAgentWarning extends TransferWarning {

	public RemoteAgentWarning(String message) {
		super(message);
	}
}
