package com.talveno.jsf.services.resourcepool;

/**
 * Something a ResourcePool hands out and takes back for reuse.
 */
public abstract class Resource
{
}
