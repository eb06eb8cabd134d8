package com.talveno.jsf.services.protocoltunnel.versions;

import java.nio.ByteBuffer;

/**
 * One tunnel packet: type, sequence number, payload size, and the payload as an array or, when read
 * as a slice, as a buffer.
 */
public class TunnelPacket
{
	private byte type;
	private int sequence;
	private int size;
	private byte[] buffer;
	private ByteBuffer byteBuffer;

	public byte getType()
	{
		return type;
	}

	public void setType(byte type)
	{
		this.type = type;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public ByteBuffer getByteBuffer()
	{
		return byteBuffer;
	}

	public void setByteBuffer(ByteBuffer byteBuffer)
	{
		this.byteBuffer = byteBuffer;
	}
}
