package com.talveno.jsf.services.event;

/**
 * What an instrumented stream carries: WRAPPED is the protocol-encoded side of a tunnel.
 */
public enum StreamType
{
	WRAPPED
	{
		public String toString()
		{
			return "Wrapped";
		}
	}
}
