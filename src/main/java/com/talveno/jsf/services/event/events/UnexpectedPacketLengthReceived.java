package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A line or packet was longer than its buffer.
 */
public class UnexpectedPacketLengthReceived
{
	public static final Event.Type type = Event.Type.ERROR;
	public static final Event.Severity severity = Event.Severity.WARNING;
}
