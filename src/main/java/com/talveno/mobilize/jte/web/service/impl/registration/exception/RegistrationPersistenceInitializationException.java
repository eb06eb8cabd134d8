/*
 * A checked exception that reports a registration persistence store that could not be set up; the
 * S3 store throws it from initialize with the cause's message.
 */
package com.talveno.mobilize.jte.web.service.impl.registration.exception;

public class RegistrationPersistenceInitializationException extends Exception {

	private static final long serialVersionUID = 7207109614392331410L;
	
	/**
	 * Default constructor
	 */
	public RegistrationPersistenceInitializationException() {		
	}
	
	/**
	 * Constructor
	 */
	public RegistrationPersistenceInitializationException(String msg) {
		super(msg);
	}

}
