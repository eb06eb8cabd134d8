package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * Free-form tracing.
 */
public class DebugInfoEvent
{
	public static final Event.Type type = Event.Type.DEBUG;
	public static final Event.Severity severity = Event.Severity.DEBUG;
}
