/*
 * Contract for start-up initialization, which may throw, and for removing leftovers of earlier
 * updates.
 */
package com.talveno.mobilize.jte.service;

public interface InitializationService {
	public void doInitialize() throws Exception;
	public void cleanPreviousUpdates();
}
