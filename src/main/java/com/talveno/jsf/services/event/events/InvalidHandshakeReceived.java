package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A tunnel handshake failed or was refused.
 */
public class InvalidHandshakeReceived
{
	public static final Event.Type type = Event.Type.ERROR;
	public static final Event.Severity severity = Event.Severity.WARNING;
}
