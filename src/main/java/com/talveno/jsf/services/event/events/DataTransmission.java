package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * Bytes moved on a stream: the stream, the direction, the count, the running total and what was
 * moved.
 */
public class DataTransmission
{
	public static final Event.Type type = Event.Type.DATA;
	public static final Event.Severity severity = Event.Severity.DEBUG;

	public enum Direction { RECEIVE, TRANSMIT }
}
