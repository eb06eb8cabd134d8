package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A tunnel packet of another type than the expected one arrived.
 */
public class UnexpectedPacketTypeReceived
{
	public static final Event.Type type = Event.Type.ERROR;
	public static final Event.Severity severity = Event.Severity.WARNING;
}
