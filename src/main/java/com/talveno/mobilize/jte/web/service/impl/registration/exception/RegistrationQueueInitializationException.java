/*
 * A checked exception for a registration queue that failed to set up, built either with no message
 * or with a given one.
 */
package com.talveno.mobilize.jte.web.service.impl.registration.exception;

public class RegistrationQueueInitializationException extends Exception {
	private static final long serialVersionUID = -128649067858599646L;

	/**
	 * Default constructor
	 */
	public RegistrationQueueInitializationException() {		
	}
	
	/**
	 * Constructor
	 */
	public RegistrationQueueInitializationException(String msg) {
		super(msg);
	}		
}
