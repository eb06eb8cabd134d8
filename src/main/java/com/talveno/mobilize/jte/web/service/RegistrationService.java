/*
 * Contract for handing a registration on for persistence; any exception may be thrown.
 */
package com.talveno.mobilize.jte.web.service;

import com.talveno.mobilize.jte.model.Registration;

public interface RegistrationService {

	public void persistRegisteration(Registration registration)  throws Exception;
	
}
