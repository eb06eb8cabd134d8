package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A protocol connection changed state: the connection, the old and the new state.
 */
public class ProtocolStateChanged
{
	public static final Event.Type type = Event.Type.CONNECTION;
	public static final Event.Severity severity = Event.Severity.DEBUG;
}
