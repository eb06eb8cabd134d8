package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * The client tries a protocol connection class, and whether it was declined or failed.
 */
public class ClientProtocolVersionQuery
{
	public static final Event.Type type = Event.Type.CONNECTION;
	public static final Event.Severity severity = Event.Severity.INFO;
}
