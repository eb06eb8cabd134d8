package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * The figures of one client request and reply: bursts, bytes, duration, round trip, link speed.
 */
public class DataTransmissionRateInfo
{
	public static final Event.Type type = Event.Type.STATISTICS;
	public static final Event.Severity severity = Event.Severity.INFO;
}
