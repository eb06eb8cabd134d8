package com.talveno.jsf.services.protocoltunnel.handlers;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The reading side of a protocol handler, as the tunnel framing reads packets from it.
 */
public interface TunnelInputStream
{
	/** The next byte without consuming it. */
	int peek() throws IOException;

	int read() throws IOException;

	int read(byte[] buffer, int offset, int length) throws IOException;

	/** The next length bytes as a buffer, or null where the handler cannot slice. */
	ByteBuffer readSlice(int length) throws IOException;
}
