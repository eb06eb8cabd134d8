/*
 * Gives blocking-style reads and writes over an accepted non-blocking SocketChannel, using one
 * selector to wait for readability and another for writability. Received bytes go into a direct
 * receive buffer that is always kept in read mode: position is the next unread byte and limit is
 * the end of the data. readMore, ensureReadCapacity and readLine refill it by compacting or
 * clearing it, reading from the channel and flipping it back. Callers read one byte, arrays,
 * peeks, slices or lines, directly or through the InputStream and OutputStream adapters that
 * delegate here. close cancels both keys and closes the selectors and the channel.
 */
package com.talveno.jsf.services.protocoltunnel;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DataTransmission;
import com.talveno.jsf.services.event.events.PrivateError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

public class AcceptedConnection 
{

	/**
	 * Sets the receive buffer's capacity; read(byte[],int,int) caps how many bytes it waits for at
	 * this capacity.
	 */
	public static final int DEFAULT_BUFFER_SIZE	= 256 * 1024;

	private SocketChannel socketChannel;
	private Selector readSelector;
	private Selector writeSelector;
	private SelectionKey readSelectionKey;
	private SelectionKey writeSelectionKey;
	private ByteBuffer receiveBuffer;
	private InetAddress remoteAddress;
	private int localport;
	private int remoteport;	
	private InputStream inputStreamHelper;
	private OutputStream outputStreamHelper;
	
	/**
	 * Leaves every field unset; only the channel constructor prepares the buffer, selectors and
	 * keys that the other methods use.
	 */
	public AcceptedConnection() throws IOException
	{
	}
	
	public AcceptedConnection(SocketChannel socketChannel) throws IOException
	{
		this.socketChannel = socketChannel;

		receiveBuffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);

		localport = socketChannel.socket().getLocalPort();
		remoteport = socketChannel.socket().getPort();
		remoteAddress = socketChannel.socket().getInetAddress();
		
		int socksize = 0;
		Socket socket = socketChannel.socket();
		
		//
		// Double the socket buffer sizes, up to 16 MB, until the larger size is no longer accepted.
		//
		socksize = socket.getReceiveBufferSize();
		// Starting from 65536, the loop tries 131072, 262144 and so on, and eight doublings reach
		// 16777216; a size the platform reports back differently ends the loop early.
		while (socksize < 16*1024*1024)
		{
			socksize *= 2;
			socket.setReceiveBufferSize(socksize);
			if (socksize != socket.getReceiveBufferSize())
				break;
		}

		socksize = socket.getSendBufferSize();
		while (socksize < 16*1024*1024)
		{
			socksize *= 2;
			socket.setSendBufferSize(socksize);
			if (socksize != socket.getSendBufferSize())
				break;
		}
		
		try
		{
			// Registering with a selector below requires non-blocking mode; if this fails,
			// register throws IllegalBlockingModeException.
			this.socketChannel.configureBlocking(false);
		}
		catch (IOException e)
		{
			EventService.publishEvent(PrivateError.class, "Cannot set blocking mode", this, this.socketChannel, e);
		}
		
		// Separate selectors let a reader and a writer each wait on their own readiness without
		// clearing each other's selected keys.
		readSelector = Selector.open();
		writeSelector = Selector.open();
		
		readSelectionKey = socketChannel.register(readSelector, SelectionKey.OP_READ );
		writeSelectionKey = socketChannel.register(writeSelector, SelectionKey.OP_WRITE );
		// Flipping the empty buffer sets its limit to 0, so it starts in read mode with nothing
		// unread.
		receiveBuffer.flip();
	}

	public void close()
	{
		if (readSelectionKey != null)
			readSelectionKey.cancel();
		if (writeSelectionKey != null)
			writeSelectionKey.cancel();
		if (readSelector != null)
		{
			try
			{
				readSelector.close();
			}
			catch (IOException discard)
			{
			}
		}
		if (writeSelector != null)
		{
			try
			{
				writeSelector.close();
			}
			catch (IOException discard)
			{
			}
		}
		
		try
		{
			socketChannel.close();
		}
		catch (IOException discard)
		{
		}
	}

	/**
	 * Creates one shared stream lazily. It supports mark and reset by recording the bytes read
	 * after mark and replaying them after reset.
	 */
	public InputStream getInputStream()
	{
		if (inputStreamHelper == null)
		{
			inputStreamHelper = new InputStream()
			{
				// While marking, bytes read are copied here up to the mark limit; after reset they
				// are served from here before the connection is read again.
				private byte [] markedRead;
				private int markPosition;
				private boolean marking;
				
				public int available()
				{
					int available = 0;
					
					// Replay bytes are counted only while not marking, because during marking the
					// array is a recording, not data waiting to be read.
					if (!marking && (markedRead != null))
					{
						if (markPosition < markedRead.length)
							available += markedRead.length - markPosition;
					}
					
					available += Math.max(AcceptedConnection.this.available(), 0);

					return available;
				}

				public int read() throws IOException
				{
					// Bytes read past the mark limit are still returned but not recorded, so a
					// later reset replays only the first limit bytes.
					if (marking)
					{
						int b = AcceptedConnection.this.read();
						if (markPosition < markedRead.length)
							markedRead[markPosition++] = (byte)b;
						return b;
					}
					else if (markedRead != null)
					{
						if (markPosition < markedRead.length)
							return markedRead[markPosition++] & 0xff;
						markedRead = null;
						markPosition = 0;
					}
					
					return AcceptedConnection.this.read();
				}
				
				// Starting a new mark discards any replay bytes not yet consumed.
				public void mark(int limit)
				{
					markedRead = new byte[limit];
					markPosition = 0;
					marking = true;
				}
				
				// Trims the recording to the bytes actually read, so mark(10), three reads and
				// then reset give a 3-byte array whose bytes the next three reads return.
				public void reset()
				{
					if (marking)
						markedRead = Arrays.copyOf(markedRead, markPosition);
					markPosition = 0;
					marking = false;
				}
			};
		}

		return inputStreamHelper;
	}

	/**
	 * Creates one shared stream lazily; its writes block until every byte has been sent.
	 */
	public OutputStream getOutputStream()
	{
		if (outputStreamHelper == null)
		{
			outputStreamHelper = new OutputStream()
			{
				public void write(int b) throws IOException
				{
					AcceptedConnection.this.write(b);
				}
				
				public void write(byte [] buffer, int offset, int length) throws IOException
				{
					AcceptedConnection.this.write(buffer, offset, length);
				}
			};
		}

		return outputStreamHelper;
	}
	
	/**
	 * Exposes the live receive buffer, so changes made through it affect every later read on this
	 * connection.
	 */
	public ByteBuffer getBuffer()
	{
		return receiveBuffer;
	}
	
	/**
	 * Every read method assumes the buffer is in read mode, so a replacement must already be
	 * flipped.
	 */
	public void setBuffer(ByteBuffer buffer)
	{
		receiveBuffer = buffer;
	}

	/**
	 * Returns the count from a single channel read: -1 at end of stream, and possibly 0.
	 */
	protected int readMore() throws IOException
	{
		//
		// Report end of stream if waiting for data fails.
		//
		try
		{
			waitForReadReady();
		}
		catch (Throwable t)
		{
			return -1;
		}

		//
		// Keep any unread bytes at the front of the buffer before reading more.
		//
		if (receiveBuffer.remaining() > 0)
		{
			// Because the buffer is in read mode, compact moves the unread bytes to the front and
			// leaves it ready for writing; clear does the same when nothing is unread.
			receiveBuffer.compact();
		}
		else
		{
			receiveBuffer.clear();
		}

		int bytesRead = socketChannel.read( receiveBuffer );
		receiveBuffer.flip();

		return bytesRead;
	}
	
	/**
	 * Blocks until the channel is readable, then empties the selected-key set so each call waits
	 * for fresh readiness; an IOException from select returns as if the channel were ready.
	 */
	private void waitForReadReady() throws ClosedChannelException
	{
		try
		{
			readSelector.select();
			
			Iterator<SelectionKey> iterator = readSelector.selectedKeys().iterator();
			while (iterator.hasNext())
			{
				iterator.next();
				iterator.remove();
			}
		}
		catch (IOException e)
		{
		}
	}
	
	/**
	 * Returns the buffered count when there is one. Otherwise it polls once without blocking and,
	 * if the channel is ready, does one readMore; that can return -1 at end of stream, which the
	 * InputStream adapter raises to 0.
	 */
	public int available()
	{
		if (receiveBuffer.hasRemaining())
			return receiveBuffer.remaining();

		int avail = 0;
		try
		{
			avail = readSelector.selectNow();

			Iterator<SelectionKey> iterator = readSelector.selectedKeys().iterator();
			while (iterator.hasNext())
			{
				iterator.next();
				iterator.remove();
			}

			if (avail != 0)
				avail = readMore();
		}
		catch (IOException e)
		{
		}
		return avail;
	}
	
	/**
	 * Unlike read, the byte comes back unmasked, so values above 0x7F are returned as negatives.
	 */
	public int peek() throws IOException
	{
		if (ensureReadCapacity(1) == -1)
			return -1;
		int position = receiveBuffer.position();
		int peek = -1;
		peek = receiveBuffer.get(position);
		return peek;
	} 

	/**
	 * Consumes the next length bytes and returns a view that shares the receive buffer's content;
	 * a later refill that compacts the buffer overwrites what the view shows.
	 */
	public ByteBuffer slice(int length) throws IOException
	{ 
		if (ensureReadCapacity(length) == -1)
			return null;
		
		ByteBuffer slice = receiveBuffer.slice();
		slice.limit(length);
		
		receiveBuffer.position(receiveBuffer.position() + length);
		
		return slice;
	}

	/**
	 * Works like slice but leaves the position unchanged, so the same bytes are read again next.
	 */
	public ByteBuffer peek(int length) throws IOException
	{
		if (ensureReadCapacity(length) == -1)
			return null;
		
		ByteBuffer slice = receiveBuffer.slice();
		slice.limit(length);
		
		return slice;
	}

	/**
	 * Each round compacts the buffer, waits, reads once and flips, until at least length bytes are
	 * unread. At end of stream it returns -1 with the buffer flipped, so any partial data can
	 * still be read.
	 */
	protected int ensureReadCapacity(int length) throws IOException
	{
		while (receiveBuffer.remaining() < length)
		{
			receiveBuffer.compact();
			
			try
			{
				waitForReadReady();
			}
			catch (ClosedChannelException e)
			{
				return -1;
			}
			
			int bytesRead = socketChannel.read( receiveBuffer );
			
			if (bytesRead == -1)
			{
				receiveBuffer.flip();
				return -1;
			}
			
			receiveBuffer.flip();
		}
		
		return receiveBuffer.remaining();
	}

	public int read() throws IOException
	{
		if (receiveBuffer.remaining() == 0 && readMore() == -1)
			return -1;
		
		return receiveBuffer.get() & 0xff;
	}

	public int read(byte[] dst) throws IOException
	{
		return read(dst,0,dst.length);
	}

	/**
	 * Waits for the requested count, capped at the buffer's capacity. With 200 bytes buffered and
	 * length 1000, it returns 1000 once they have arrived, or 200 if the stream ends first.
	 */
	public int read(byte[] dst, int offset, int length) throws IOException
	{
		if (receiveBuffer.remaining() == 0)
			readMore();

		if (ensureReadCapacity(Math.min(length, receiveBuffer.capacity())) == -1 && !receiveBuffer.hasRemaining())
			return -1;
		int start = receiveBuffer.position();
		
		receiveBuffer.get( dst, offset, Math.min(length, receiveBuffer.remaining()) );
		
		return receiveBuffer.position() - start;
	}

	/**
	 * Scans at most 4096 buffered bytes for '\n' and consumes through it, returning the trimmed
	 * text before it, which also drops a trailing '\r'. The bytes are decoded with the platform
	 * default charset.
	 */
	public String readLine() throws IOException
	{
		final int MAX_LINE_SIZE = 4096;
		int bytesRead;

		if (receiveBuffer.hasRemaining())
		{
			receiveBuffer.mark();

			int remaining = receiveBuffer.remaining();
			byte [] holding = new byte [ Math.min(remaining,MAX_LINE_SIZE) ];
			receiveBuffer.get(holding);

			for ( int index = 0; index < holding.length; index++ )
			{
				if ( holding[ index ] == '\n')
				{
					receiveBuffer.reset();
					receiveBuffer.position(receiveBuffer.position() + index + 1);
					String response = new String(holding,0,index);
					return response.trim();
				}
			}

			// With 4096 bytes scanned and no newline, those bytes stay consumed because the mark
			// is not reset, and null is returned.
			if ( holding.length == MAX_LINE_SIZE )
			{
				EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 0, holding.length, 
										  "readLine() FAILURE: Maximum Line Size Exceeded !!!");
				return null;
			}
			else
			{
				// When the line is incomplete, the bytes are rewound so the recursive call scans
				// them again together with the newly read data.
				receiveBuffer.reset();
			}

		}

		bytesRead = readMore();

		if ( bytesRead == -1 )
		{
			EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 0, bytesRead,
					"readLine() FAILURE: readMoreNoClear() method returns -1 !!!");
			return null;
		}
		else
		{
			return readLine();
		}
	}

	/**
	 * Only the low 8 bits of b are sent.
	 */
	public int write(int b) throws IOException
	{
		return write(new byte [] { (byte)b });
	}

	public int write(byte[] b) throws IOException
	{
		return write(b,0,b.length);
	}

	/**
	 * Before each partial write it waits until the channel is writable, and it loops until the
	 * wrapped range is drained, so it returns length.
	 */
	public int write(byte[] b, int offset, int length) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap(b,offset,length);

		int written = 0;

		while (buffer.hasRemaining())
		{
			writeSelector.select();
			written += socketChannel.write(buffer);

			Iterator<SelectionKey> iterator = writeSelector.selectedKeys().iterator();
			while (iterator.hasNext())
			{
				iterator.next();
				iterator.remove();
			}
		}

		return written;
	}

	/**
	 * Does one gathering write, then finishes each buffer in order; the return value counts the
	 * bytes of both phases.
	 */
	public long write(ByteBuffer[] gather) throws IOException
	{
		writeSelector.select();
		long written = socketChannel.write(gather);
		
		Iterator<SelectionKey> iterator = writeSelector.selectedKeys().iterator();
		while (iterator.hasNext())
		{
			iterator.next();
			iterator.remove();
		}
		
		for (ByteBuffer buffer : gather)
		{
			while (buffer.hasRemaining())
			{
				writeSelector.select();
				written += socketChannel.write(buffer);

				iterator = writeSelector.selectedKeys().iterator();
				while (iterator.hasNext())
				{
					iterator.next();
					iterator.remove();
				}
			}
		}
		
		return written;
	}
	
	/**
	 * getCanonicalHostName can make a reverse name lookup, so this call may block.
	 */
	public String toString()
	{
		StringBuffer b = new StringBuffer("AcceptedConnection from ");
		b.append(remoteAddress.getCanonicalHostName());
		b.append(":");
		b.append(remoteport);
		b.append(" => ");
		b.append(localport);
		
		return b.toString();
	}
}
