package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A connection to a peer is being opened.
 */
public class StartOfConnection
{
	public static final Event.Type type = Event.Type.CONNECTION;
	public static final Event.Severity severity = Event.Severity.INFO;
}
