/*
 * Checked exception carrying only a message; it extends Exception directly, not
 * DdsClientException.
 */
package com.talveno.mobilize.ddsclient.core.exception;

public class TimeoutException extends Exception {
	public TimeoutException(String msg){
		super(msg);
	}
}
