/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.talveno.mobilize.jte.exception;

public class ObjectNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
