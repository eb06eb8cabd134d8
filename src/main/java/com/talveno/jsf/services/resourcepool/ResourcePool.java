package com.talveno.jsf.services.resourcepool;

import java.util.LinkedList;

/**
 * Reuses released resources. The capacity is how many may be handed out at once: resources are
 * made on demand up to it, and allocate waits while all of them are in use.
 */
public class ResourcePool
{
	private String name;
	private ResourceFactory factory;
	private LinkedList<Resource> free = new LinkedList<Resource>();
	private int capacity;
	private int allocated;

	ResourcePool(String name, ResourceFactory factory)
	{
		this.name = name;
		this.factory = factory;
	}

	/**
	 * Raises the capacity to at least count and returns the capacity.
	 */
	public synchronized int ensureCapacity(int count)
	{
		if (count > capacity)
		{
			capacity = count;
			notifyAll();
		}
		return capacity;
	}

	/**
	 * How many resources can be allocated now without waiting.
	 */
	public synchronized int getFreeCount()
	{
		return capacity - allocated;
	}

	public synchronized Resource allocate() throws InterruptedException
	{
		while (allocated >= capacity)
			wait();
		allocated++;
		return free.isEmpty() ? factory.makeResource() : free.removeFirst();
	}

	public synchronized void release(Resource resource)
	{
		if (resource == null)
			return;
		allocated--;
		free.add(resource);
		notifyAll();
	}

	public String toString()
	{
		return name + " (" + allocated + " of " + capacity + " in use)";
	}
}
