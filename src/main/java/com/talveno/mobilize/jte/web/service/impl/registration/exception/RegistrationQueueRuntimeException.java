/*
 * Extends Exception rather than RuntimeException, so callers must catch or declare it; it can be
 * built with or without a message.
 */
package com.talveno.mobilize.jte.web.service.impl.registration.exception;

public class RegistrationQueueRuntimeException extends Exception {
	private static final long serialVersionUID = 6341695262438816852L;

	/**
	 * Default constructor
	 */
	public RegistrationQueueRuntimeException() {		
	}
	
	/**
	 * Constructor
	 */
	public RegistrationQueueRuntimeException(String msg) {
		super(msg);
	}
}
