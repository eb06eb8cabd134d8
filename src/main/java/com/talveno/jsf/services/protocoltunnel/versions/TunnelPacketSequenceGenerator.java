package com.talveno.jsf.services.protocoltunnel.versions;

/**
 * Gives each packet written its sequence number.
 */
public interface TunnelPacketSequenceGenerator
{
	int getNextSequenceNumber();
}
