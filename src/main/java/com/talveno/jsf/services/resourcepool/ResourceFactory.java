package com.talveno.jsf.services.resourcepool;

/**
 * Makes the resources of one pool.
 */
public interface ResourceFactory
{
	Resource makeResource();
}
