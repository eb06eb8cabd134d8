package com.talveno.mobilize.ddsclient.core.messagehandler;

/**
 * Refusal of an administrative session (message 9159).
 */
public class DDSAdminAuthorizationMessageHandler extends AuthorizationMessageHandler {
	public DDSAdminAuthorizationMessageHandler() {
		super(9159);
	}
}
