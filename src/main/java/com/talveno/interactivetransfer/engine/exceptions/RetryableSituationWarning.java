package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A fault that a later attempt of the transfer may overcome.
 */
public class RetryableSituationWarning extends TransferWarning {

	public RetryableSituationWarning(String message) {
		super(message);
	}
}
