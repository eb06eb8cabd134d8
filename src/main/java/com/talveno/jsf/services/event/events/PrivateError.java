package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * An unexpected failure inside the tunnel; an OutOfMemoryError stops the process.
 */
public class PrivateError
{
	public static final Event.Type type = Event.Type.ERROR;
	public static final Event.Severity severity = Event.Severity.ERROR;
}
