package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A tunnel thread ended.
 */
public class ThreadFinished
{
	public static final Event.Type type = Event.Type.THREAD;
	public static final Event.Severity severity = Event.Severity.DEBUG;
}
