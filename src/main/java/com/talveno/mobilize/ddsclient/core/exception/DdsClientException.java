package com.talveno.mobilize.ddsclient.core.exception;

/**
 * failedAt stays 1 unless setFailedAt is called; no constructor changes it.
 */
public class DdsClientException extends Exception {
	/*
	 * indicate at which step this exception occur.
	 * 1: in authorize step
	 * 2: in command execution step.
	 */
	private int failedAt = 1;

	public DdsClientException() {
		super();
	}

	public DdsClientException(String message) {
		super(message);
	}

	public DdsClientException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Any int is stored as given; only 1 and 2 carry a documented meaning.
	 */
	public void setFailedAt(int step){
		failedAt = step;
	}
	public int failedAt(){
		return failedAt;
	}
	
}
