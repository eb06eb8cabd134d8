package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A tunnel stream failed; the exception and the stream.
 */
public class IOExceptionEvent
{
	public static final Event.Type type = Event.Type.ERROR;
	public static final Event.Severity severity = Event.Severity.WARNING;
}
