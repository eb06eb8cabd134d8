package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A protocol connection entered the CLOSED state.
 */
public class ProtocolConnectionTermination
{
	public static final Event.Type type = Event.Type.CONNECTION;
	public static final Event.Severity severity = Event.Severity.INFO;
}
