package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A connection idle longer than its keepalive timeout is terminated.
 */
public class InactivityTimeoutExpired
{
	public static final Event.Type type = Event.Type.CONNECTION;
	public static final Event.Severity severity = Event.Severity.WARNING;
}
