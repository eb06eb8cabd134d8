package com.talveno.jsf.services.resourcepool;

import com.talveno.jsf.services.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives each connection its own named resource pool and keeps the pools in use.
 */
public class ResourcePoolService implements Service
{
	private List<ResourcePool> pools;

	public void init()
	{
		pools = new CopyOnWriteArrayList<ResourcePool>();
	}

	public void start()
	{
	}

	public void stop()
	{
		pools.clear();
	}

	public ResourcePool getResourcePool(String name, ResourceFactory factory)
	{
		ResourcePool pool = new ResourcePool(name, factory);
		pools.add(pool);
		return pool;
	}

	public void releaseResourcePool(ResourcePool pool)
	{
		pools.remove(pool);
	}

	public String getAdvertisedCapability()
	{
		return getClass().getSimpleName();
	}
}
