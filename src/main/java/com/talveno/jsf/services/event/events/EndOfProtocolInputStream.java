package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A tunnel stream reached its end.
 */
public class EndOfProtocolInputStream
{
	public static final Event.Type type = Event.Type.CONNECTION;
	public static final Event.Severity severity = Event.Severity.INFO;
}
