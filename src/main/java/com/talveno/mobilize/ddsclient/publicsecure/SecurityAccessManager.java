package com.talveno.mobilize.ddsclient.publicsecure;

import com.talveno.mobilize.ddsclient.core.security.KeyStoreManager;

public class SecurityAccessManager {

	private static SecurityAccessManager mngr = new SecurityAccessManager();
	
	/*
	 * Get an interface to security access functionality specific to our
	 * implementation
	 */
	public static SecurityAccess getSecurityAccess()
	{
		// Returns what KeyStoreManager.instance() gives, so that type must be a SecurityAccess.
		return (KeyStoreManager.instance());
	}

}
