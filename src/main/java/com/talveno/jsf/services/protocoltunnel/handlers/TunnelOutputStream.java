package com.talveno.jsf.services.protocoltunnel.handlers;

import java.io.IOException;

/**
 * The writing side of a protocol handler, as the tunnel framing writes packets to it.
 */
public interface TunnelOutputStream
{
	void write(int data) throws IOException;

	void write(byte[] buffer) throws IOException;

	void write(byte[] buffer, int offset, int length) throws IOException;
}
