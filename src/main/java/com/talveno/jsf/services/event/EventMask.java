package com.talveno.jsf.services.event;

import java.util.Arrays;
import java.util.Vector;

/**
 * The event classes a listener subscribes to.
 */
public class EventMask
{
	private Vector<Class<?>> eventMask;

	public EventMask(Class<?>... events)
	{
		eventMask = new Vector<Class<?>>(Arrays.asList(events));
	}

	public Vector<Class<?>> getEventMask()
	{
		return eventMask;
	}
}
