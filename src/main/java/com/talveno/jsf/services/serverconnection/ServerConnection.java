package com.talveno.jsf.services.serverconnection;

import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One session's connection to the target. Reads never block: available tells whether bytes (or the
 * end of the stream) are waiting. Each call to getSequenceNumber takes the next number of the
 * session's reply packets.
 */
public class ServerConnection
{
	private ServerConnectionService service;
	private String sessionId;
	private AcceptedConnection target;
	private AtomicInteger sequenceNumber = new AtomicInteger(0);

	ServerConnection(ServerConnectionService service, String sessionId)
	{
		this.service = service;
		this.sessionId = sessionId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber.getAndIncrement();
	}

	/**
	 * A null host is this machine. A session that cannot connect is dropped.
	 */
	public void connect(String host, int port) throws IOException
	{
		try
		{
			target = new AcceptedConnection(SocketChannel.open(new InetSocketAddress((host == null) ? "localhost" : host, port)));
		}
		catch (IOException e)
		{
			service.remove(this);
			throw e;
		}
	}

	/**
	 * Writes the whole buffer to the target, in the order the packets arrive.
	 */
	public void write(ByteBuffer data, int sequence) throws IOException
	{
		target.write(new ByteBuffer[] { data });
	}

	/**
	 * The bytes waiting; the end of the stream counts as one, so that read reports it.
	 */
	public int available()
	{
		int available = target.available();
		return (available < 0) ? 1 : available;
	}

	/**
	 * Moves waiting bytes into the buffer and returns their count (0 when none wait). At the end of
	 * the stream it closes the session and returns -1.
	 */
	public int read(ByteBuffer buffer)
	{
		ByteBuffer received = target.getBuffer();
		if (!received.hasRemaining() && target.available() < 0)
		{
			close();
			return -1;
		}
		int count = Math.min(received.remaining(), buffer.remaining());
		ByteBuffer part = received.slice();
		part.limit(count);
		buffer.put(part);
		received.position(received.position() + count);
		return count;
	}

	public void close()
	{
		service.remove(this);
		if (target != null)
			target.close();
	}
}
