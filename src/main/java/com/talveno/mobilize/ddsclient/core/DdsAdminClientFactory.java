/*
 * A singleton factory for DdsAdmin clients. getClient runs validate on the connection info, which
 * calls setDefaultAdminUser and then validateConnectionInfo. It then builds the client and copies
 * the factory's validateCertificate flag into it. A validation failure throws DdsClientException
 * before any client is created.
 */
package com.talveno.mobilize.ddsclient.core;

import com.talveno.mobilize.ddsclient.admin.DdsAdmin;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

public class DdsAdminClientFactory extends DdsClientFactory {
	protected static DdsAdminClientFactory factory = new DdsAdminClientFactory();
	
	public static DdsAdminClientFactory instance() {
		return factory;
	}
	
	public DdsAdmin getClient(DdsConnectionInfo connInfo) throws DdsClientException {
	    // The check is for TRACE, but the message is written at debug level, so the connection
	    // text is logged only when TRACE is enabled.
	    if (DCLogger.isEnabledFor(DCLogLevel.TRACE))
	        DCLogger.debug(getClass(), "Get Admin Client : " + connInfo.toText());
		
		validate(connInfo);
		DdsAdmin ddsAdmin = new DdsAdmin(connInfo);
		ddsAdmin.setValidateCertificate(validateCertificate);
		return ddsAdmin;
	}

	protected void validate(DdsConnectionInfo connInfo) throws DdsClientException {
		setDefaultAdminUser(connInfo);
		validateConnectionInfo(connInfo);
	}
	
}
