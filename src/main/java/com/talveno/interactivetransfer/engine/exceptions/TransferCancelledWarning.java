package com.talveno.interactivetransfer.engine.exceptions;

/**
 * The remote side cancelled the transfer.
 */
public class TransferCancelledWarning extends TransferWarning {

	public TransferCancelledWarning(String message) {
		super(message);
	}
}
