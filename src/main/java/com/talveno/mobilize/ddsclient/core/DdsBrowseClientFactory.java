/*
 * A singleton factory for DdsBrowse clients. getClient runs validate on the connection info, which
 * calls setDefaultAdminUser and then validateConnectionInfo. It then builds the client and copies
 * the factory's validateCertificate flag into it. A validation failure throws DdsClientException
 * before any client is created.
 */
package com.talveno.mobilize.ddsclient.core;

import com.talveno.mobilize.ddsclient.browse.DdsBrowse;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

public class DdsBrowseClientFactory extends DdsClientFactory {
	protected static DdsBrowseClientFactory factory = new DdsBrowseClientFactory();
	
	public static DdsBrowseClientFactory instance() {
		return factory;
	}
	
	public DdsBrowse getClient(DdsConnectionInfo connInfo) throws DdsClientException {
	    // The check is for TRACE, but the message is written at debug level, so the connection
	    // text is logged only when TRACE is enabled.
	    if (DCLogger.isEnabledFor(DCLogLevel.TRACE))
	        DCLogger.debug(getClass(), "Get Browse Client : " + connInfo.toText());
		
		validate(connInfo);
		DdsBrowse ddsBrowse = new DdsBrowse(connInfo);
		ddsBrowse.setValidateCertificate(validateCertificate);
		return ddsBrowse;
	}

	protected void validate(DdsConnectionInfo connInfo) throws DdsClientException {
		setDefaultAdminUser(connInfo);
		validateConnectionInfo(connInfo);
	}
	
}
