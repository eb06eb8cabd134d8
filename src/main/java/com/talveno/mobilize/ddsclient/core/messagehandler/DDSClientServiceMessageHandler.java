package com.talveno.mobilize.ddsclient.core.messagehandler;

/**
 * Refusal of a service connection: the user (9159) or the service for this user (60122).
 */
public class DDSClientServiceMessageHandler extends AuthorizationMessageHandler {
	public DDSClientServiceMessageHandler() {
		super(9159, 60122);
	}
}
