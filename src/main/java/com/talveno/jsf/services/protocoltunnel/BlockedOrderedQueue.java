package com.talveno.jsf.services.protocoltunnel;

import com.talveno.jsf.services.protocoltunnel.versions.TunnelPacket;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Hands out tunnel packets in sequence order, whatever order the transfer threads put them in:
 * poll waits until the packet after the last one handed out is there. The first packet handed out
 * is the first one put.
 */
public class BlockedOrderedQueue
{
	private PriorityQueue<TunnelPacket> packets = new PriorityQueue<TunnelPacket>(11, new Comparator<TunnelPacket>()
	{
		public int compare(TunnelPacket a, TunnelPacket b)
		{
			return Integer.compare(a.getSequence(), b.getSequence());
		}
	});
	private boolean started;
	private int nextSequence;

	public synchronized void put(TunnelPacket packet)
	{
		if (!started)
		{
			started = true;
			nextSequence = packet.getSequence();
		}
		packets.add(packet);
		notifyAll();
	}

	/**
	 * Returns the next packet in sequence, or null when it has not arrived within timeout
	 * milliseconds.
	 */
	public synchronized TunnelPacket poll(long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;
		while (packets.isEmpty() || packets.peek().getSequence() != nextSequence)
		{
			long wait = end - System.currentTimeMillis();
			if (wait <= 0)
				return null;
			wait(wait);
		}
		nextSequence++;
		return packets.poll();
	}
}
