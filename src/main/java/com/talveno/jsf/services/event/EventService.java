/*
 * Routes events, each given as an event class plus arguments, to subscribed listeners, and every
 * listener gets its own queue and daemon thread. The static publishEvent finds the service
 * instance, which reads the static "type" and "severity" fields of the event class by reflection
 * and builds an Event. Until startPublishing is called, every Event is buffered. After that,
 * events for classes nobody subscribed to are dropped, and the rest go to every dispatcher, which
 * queues only classes in its listener's mask. subscribe and unsubscribe keep a per-class reference
 * count for that check. init must run first because it creates the maps.
 */
package com.talveno.jsf.services.event;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.events.PrivateError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventService implements Service
{
	/**
	 * Holds one dispatcher per subscribed listener; this map is also the lock that guards
	 * eventMasks and eventSubscription.
	 */
	private HashMap<EventListener, EventDispatcher> eventListeners;
	/**
	 * Holds the event classes each listener accepts; dispatchers filter on it when events are
	 * offered.
	 */
	private HashMap<EventListener, Vector<Class<?>>> eventMasks;
	/**
	 * Counts the listeners whose mask holds each class; a key is removed when its count reaches
	 * zero, so a missing key means no subscriber.
	 */
	private HashMap<Class<?>, Integer> eventSubscription;
	private Vector<Event> initialEvents;
	/**
	 * Stays true from init until startPublishing; while it is true, every event is buffered
	 * whatever the subscriptions are.
	 */
	private boolean initialCollection;
	private static EventService eventService;
	
	/**
	 * When no EventService is registered, the arguments are printed on standard error so they are
	 * not lost.
	 */
	public static void publishEvent(Class<?> base, Object... eventInfo)
	{
		if (eventService != null)
		{
			eventService._publishEvent(base, eventInfo);
		}
		else
		{
			eventService = (EventService)BootStrap.getInstance().getService(EventService.class);
			if (eventService != null)
			{
				eventService._publishEvent(base, eventInfo);
			}
			else
			{
				//
				// In the absence of other ways to get this out...
				//
				System.err.println(Arrays.toString(eventInfo));
			}
		}
		
		// A PrivateError whose first argument is an OutOfMemoryError stops all services, waits
		// five seconds and exits the JVM with status 0; if any step throws, the JVM still exits.
		if ((base == PrivateError.class) && (eventInfo.length > 0) && (eventInfo[0] instanceof OutOfMemoryError))
		{
			try
			{
				BootStrap.getInstance().stopServices();
				Thread.sleep(5000);
				System.exit(0);
			}
			catch (Throwable t)
			{
				System.exit(0);
			}
		}
	}

	/**
	 * The static fields are read with get(base), and the receiver is ignored for static fields. A
	 * class without public "type" and "severity" fields makes the reflection throw, and the event
	 * is then dropped silently.
	 */
	protected void _publishEvent(Class<?> base, Object... eventInfo)
	{
	
		// Once buffering is over, classes with no subscription count are discarded before any
		// reflection work is done.
		if (!initialCollection)
		{
			synchronized(eventListeners)
			{
				if (eventSubscription.get(base) == null)
					return;
			}
		}
		
		try
		{
			Event.Type type = (Event.Type)base.getField("type").get(base);
			Event.Severity severity = (Event.Severity)base.getField("severity").get(base);
			Event event = new Event(base, type, severity, eventInfo);
	
			// Locking initialEvents makes the choice between buffering and dispatching atomic with
			// startPublishing's flag change, so no event is buffered after the flush.
			synchronized(initialEvents)
			{
				if (initialCollection)
				{
					initialEvents.add(event);
				}
				else
				{
					publishEvent(event);
				}
			}
		}
		catch (SecurityException discard) 
		{
		} 
		catch (NoSuchFieldException discard) 
		{
		}
		catch (IllegalArgumentException discard) 
		{
		} 
		catch (IllegalAccessException discard) 
		{
		}
    }
    
    /**
     * Offers the event to every dispatcher; the filtering happens in each dispatcher's add,
     * against its listener's mask.
     */
    public void publishEvent(Event event)
    {
		synchronized(eventListeners)
		{
			for (EventListener listener : eventListeners.keySet())
			{
				EventDispatcher dispatcher = eventListeners.get(listener);
				if (dispatcher != null)
					dispatcher.add(event);
			}
		}
    }
	
	public boolean isSubscribed(EventListener listener)
	{
		boolean result = false;
		
		synchronized(eventListeners)
		{
			EventDispatcher exists = eventListeners.get(listener);
			if ((listener != null) && (exists != null))
				result = true;
		}
		
		return result;
	}

	/**
	 * Resubscribing an existing listener first releases the counts of its old mask and keeps its
	 * thread; a new listener gets a new dispatcher thread. For example, if two listeners mask
	 * class X, X's count is 2; resubscribing one of them without X leaves 1.
	 */
	public void subscribe(EventListener listener, EventMask eventMask)
	{
		synchronized(eventListeners)
		{
			EventDispatcher old = eventListeners.get(listener);
			if (old != null)
			{
				Vector<Class<?>> oldMask = eventMasks.get(listener);
				if (oldMask == null)
					oldMask = new Vector<Class<?>>();
				
				for (Class<?> e : oldMask)
				{
					Integer i = eventSubscription.get(e);
					if (i != null)
					{
						i--;
						if (i == 0)
							eventSubscription.remove(e);
						else
							eventSubscription.put(e, i);
					}
				}
			}
			else
			{
				eventListeners.put(listener, new EventDispatcher(listener));
			}
			
			if (eventMask != null)
			{
				for (Class<?> e : eventMask.getEventMask())
				{
					Integer i = eventSubscription.get(e);
					if (i != null)
					{
						i++;
						eventSubscription.put(e, i);
					}
					else
					{
						eventSubscription.put(e, new Integer(1));
					}
				}
	
				eventMasks.put(listener, eventMask.getEventMask());
			}
		}
	}
	
	/**
	 * The counts, dispatcher and mask are removed under the lock, and the dispatcher thread is
	 * stopped after the lock is released.
	 */
	public void unsubscribe(EventListener listener)
	{
		EventDispatcher old = null;
		
		synchronized(eventListeners)
		{
			Vector<Class<?>> oldMask = eventMasks.get(listener);
			
			if (oldMask != null)
			{
				for (Class<?> e : oldMask)
				{
					Integer i = eventSubscription.get(e);
					if (i != null)
					{
						i--;
						if (i == 0)
							eventSubscription.remove(e);
						else
							eventSubscription.put(e, i);
					}
				}
			}
			old = eventListeners.remove(listener);
			eventMasks.remove(listener);
		}

		//
		// Stop the dispatcher thread and discard any events still queued for it.
		//
		if (old != null)
			old.stop();
	}

	/**
	 * Setting the static handle here lets the static publishEvent skip the BootStrap lookup.
	 */
	public void init()
	{
		eventListeners = new HashMap<EventListener, EventDispatcher>();
		eventSubscription = new HashMap<Class<?>, Integer>();
		eventMasks = new HashMap<EventListener, Vector<Class<?>>>();
		eventService = this;
		initialEvents = new Vector<Event>();
		initialCollection = true;	
	}
	
	public void pause()
	{
	}

	public void start()
	{
	}
	
	/**
	 * Replays the buffered events in arrival order; they never went through the subscription
	 * check, so only the dispatcher masks filter them.
	 */
	public void startPublishing()
	{
		
		synchronized(initialEvents)
		{
			initialCollection = false;
			if (initialEvents.size() != 0)
			{
				for (Event e : initialEvents)
				{
					publishEvent(e);
				}
				initialEvents.clear();
			}
		}
	
	}

	public void stop()
	{
	}

	/**
	 * Delivers events to one listener from an unbounded queue on its own daemon thread, so a slow
	 * listener delays neither the publishers nor the other listeners.
	 */
	private class EventDispatcher
	{
		private BlockingQueue<Event> eventQueue = new LinkedBlockingQueue<Event>();
		private EventListener listener;
		private Thread eventPublisher;
		private boolean running;
		
		EventDispatcher(EventListener listener)
		{
			this.listener = listener;
			running = true;
			eventPublisher = new Thread("Event publisher: " +listener)
			{
				public void run()
				{
					publishEvents();
				}
			};
			eventPublisher.setDaemon(true);
			eventPublisher.start();
		}
		
		/**
		 * Called only from publishEvent while the eventListeners lock is held, so reading
		 * eventMasks here is guarded.
		 */
		private void add(Event event)
		{
			Vector<Class<?>> mask = eventMasks.get(listener);
			if ((mask != null) && mask.contains(event.getBase()))
			{
				eventQueue.add(event);
			}
		}
		
		private void stop()
		{
			running = false;
			eventPublisher.interrupt();
			eventQueue.clear();
		}
		
		/**
		 * Interruption ends the loop; any other throwable from the listener is swallowed, and the
		 * next event is then taken.
		 */
		private void publishEvents()
		{
			while (running)
			{
				try
				{
					listener.eventOccured(eventQueue.take());
				}
				catch (InterruptedException e)
				{
					running = false;
				}
				catch (Throwable t)
				{
					//
					// Ignore a misbehaving listener and keep dispatching.
					//
				}
			}
		}
	}

	public void healthCheck() 
	{
	}

	public String getAdvertisedCapability() 
	{
		return getClass().getSimpleName();
	}
}
