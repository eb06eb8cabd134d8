package com.talveno.jsf.services;

/**
 * A service that BootStrap registers under its advertised capability, then initialises, starts and
 * finally stops.
 */
public interface Service
{
	void init() throws Exception;

	void start();

	void stop();

	String getAdvertisedCapability();
}
