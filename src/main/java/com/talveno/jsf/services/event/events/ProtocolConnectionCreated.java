package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A protocol connection was created for a peer.
 */
public class ProtocolConnectionCreated
{
	public static final Event.Type type = Event.Type.CONNECTION;
	public static final Event.Severity severity = Event.Severity.INFO;
}
