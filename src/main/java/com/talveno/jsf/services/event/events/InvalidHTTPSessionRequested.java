package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A request named a session the server does not hold.
 */
public class InvalidHTTPSessionRequested
{
	public static final Event.Type type = Event.Type.ERROR;
	public static final Event.Severity severity = Event.Severity.WARNING;
}
