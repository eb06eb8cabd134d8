package com.talveno.jsf.services.event;

import com.talveno.jsf.services.event.events.DataTransmission;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from the wrapped stream and publishes a DataTransmission event for each
 * read; mark and reset go to the wrapped stream.
 */
public class InstrumentedInputStream extends FilterInputStream
{
	private StreamType type;
	private Object owner;
	private String id;
	private long bytesTransferred;

	public InstrumentedInputStream(InputStream input, StreamType type, Object owner, String id)
	{
		super(input);
		this.type = type;
		this.owner = owner;
		this.id = id;
	}

	public int read() throws IOException
	{
		int c = in.read();
		if (c >= 0)
			bytesTransferred++;
		EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 1, bytesTransferred, c);
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int count = in.read(b, off, len);
		if (count > 0)
			bytesTransferred += count;
		EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, count, bytesTransferred);
		return count;
	}

	/**
	 * Returns the bytes up to the next '\n' (or the end of the stream) as trimmed text, or null at
	 * the end of the stream.
	 */
	public String readLine() throws IOException
	{
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = read()) != -1 && c != '\n')
			line.append((char)c);
		if (c == -1 && line.length() == 0)
			return null;
		return line.toString().trim();
	}

	public String toString()
	{
		return type + " input stream " + owner + ((id == null) ? "" : (" " + id));
	}
}
