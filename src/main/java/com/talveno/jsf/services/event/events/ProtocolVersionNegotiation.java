package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * The tunnel version asked for, and the one offered back when they differ.
 */
public class ProtocolVersionNegotiation
{
	public static final Event.Type type = Event.Type.CONNECTION;
	public static final Event.Severity severity = Event.Severity.INFO;
}
