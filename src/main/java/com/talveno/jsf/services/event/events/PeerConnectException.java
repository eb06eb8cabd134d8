package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * The target (server side) or the tunnel server (client side) could not be reached.
 */
public class PeerConnectException
{
	public static final Event.Type type = Event.Type.ERROR;
	public static final Event.Severity severity = Event.Severity.ERROR;
}
