package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * The tunnel server answered with an HTTP status other than 200.
 */
public class InvalidHTTPServerResponse
{
	public static final Event.Type type = Event.Type.ERROR;
	public static final Event.Severity severity = Event.Severity.WARNING;
}
