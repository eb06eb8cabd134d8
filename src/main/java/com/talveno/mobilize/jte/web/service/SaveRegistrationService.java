/*
 * Contract for starting the background registration save service; startup may throw any exception.
 */
package com.talveno.mobilize.jte.web.service;

public interface SaveRegistrationService {

	public void initializeService() throws Exception;
	
}
