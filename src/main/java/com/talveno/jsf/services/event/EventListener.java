package com.talveno.jsf.services.event;

/**
 * Receives the events of its mask, one at a time, on its own dispatcher thread.
 */
public interface EventListener
{
	void eventOccured(Event event);
}
