package com.talveno.jsf.services.event;

import java.util.Arrays;

/**
 * One published event: the event class it was published as, that class's type and severity, and
 * the values given with it.
 */
public class Event
{
	public enum Type { ERROR, CONNECTION, DATA, STATISTICS, THREAD, DEBUG }

	public enum Severity { DEBUG, INFO, WARNING, ERROR }

	private Class<?> base;
	private Type type;
	private Severity severity;
	private Object[] eventInfo;

	public Event(Class<?> base, Type type, Severity severity, Object... eventInfo)
	{
		this.base = base;
		this.type = type;
		this.severity = severity;
		this.eventInfo = eventInfo;
	}

	public Class<?> getBase()
	{
		return base;
	}

	public Object[] getEventInfo()
	{
		return eventInfo;
	}

	public String toString()
	{
		return severity + " " + type + " " + base.getSimpleName() + " " + Arrays.deepToString(eventInfo);
	}
}
