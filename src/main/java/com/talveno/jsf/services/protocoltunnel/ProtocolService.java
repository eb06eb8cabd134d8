/*
 * Keeps the list of live protocol connections, creates each one by reflectively instantiating a
 * fixed implementation class, and closes idle or closed connections from a background reaper
 * thread. attachConnection configures and sets up a new connection, registers this service as its
 * property-change listener and adds it to the list; propertyChange removes it when its state
 * becomes CLOSED. init builds the list and the thread, start launches the thread, pause stops it,
 * and stop also terminates every listed connection. The reaper reads the keepalive setting once
 * when it starts, then checks all connections every five seconds.
 */
package com.talveno.jsf.services.protocoltunnel;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.InactivityTimeoutExpired;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.ProtocolConnectionCreated;
import com.talveno.jsf.services.event.events.ThreadFinished;
import com.talveno.jsf.services.event.events.ThreadStarted;
import com.talveno.jsf.services.serverconnection.ServerConnectionService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.nio.channels.ClosedSelectorException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProtocolService implements Service, PropertyChangeListener
{

	/**
	 * A copy-on-write list lets the reaper and stop iterate over a snapshot while other threads
	 * add connections or propertyChange removes them.
	 */
	private List<ProtocolConnection> connectionList;
    private boolean running;
	private Thread reaper;
	
	//
	// The maximum number of seconds a protocol connection will be kept alive after it's last access 
	// before being automatically closed (inactivity timeout)
	//
	public static int MAX_KEEPALIVE = 600;
	
	/**
	 * A missing or non-numeric property throws here (a null value fails in parseInt), which leaves
	 * MAX_KEEPALIVE unchanged; the value in effect is printed either way.
	 */
	public void readProperties() {
		
		try {
			MAX_KEEPALIVE = Integer.parseInt(BootStrap.getInstance().getProperty("com.talveno.jsf.protocolconnection.maxkeepalivesecs"));
			
		} catch (Exception e) {
			System.out.println("Exception caught tryingt o load proeprty:com.talveno.jsf.protocolconnection.maxkeepalivesecs. Exception: " + e.toString());
		}
		System.out.println("com.talveno.jsf.protocolconnection.maxkeepalivesecs=" + MAX_KEEPALIVE);
		
	}
	
	public int getConnectionListCount() {
		return connectionList.size();
	}
	
	/**
	 * Adds up the current transfer rate each connection reports, as read at the moment of the
	 * call.
	 */
	public long getCurrentThroughputRate() {
		long bytesPerSecond = 0;
		for (ProtocolConnection p : connectionList) {
			bytesPerSecond += p.getCurrentTransferRate();
		}
		return bytesPerSecond;
	}
	
    /**
     * Returns null when the loaded class is not a ProtocolConnection, when setupServer returns
     * false, or when any exception is thrown. On an exception, a PrivateError is published unless
     * it is a ClosedSelectorException, and terminate is attempted; a failure of that call,
     * including a null connection, is swallowed.
     */
    public ProtocolConnection attachConnection(String protocol, boolean server, AcceptedConnection acceptedConnection, String host, int port, String streamId)
	{
		ProtocolConnection connection = null;
		try
		{
			Class<?> connectionClass = Class.forName("com.talveno.jsf.services.protocoltunnel.versions.ProtocolConnectionBaseImpl");
			Constructor<?> connectionConstructor = connectionClass.getConstructor(String.class);
			Object connectionObject = connectionConstructor.newInstance(protocol);
			
			//
			// The dynamically loaded class must implement ProtocolConnection.
			//
			if (!(connectionObject instanceof ProtocolConnection))
			{
				EventService.publishEvent(PrivateError.class, ProtocolConnection.class, connectionObject, streamId);
				return null;
			}
			
			connection = (ProtocolConnection)connectionObject;
			// The creation event is published before setup, so it is reported even for connections
			// whose setup then fails.
			EventService.publishEvent(ProtocolConnectionCreated.class, connection, host, port, Boolean.valueOf(server), streamId);
			connection.setPeerHost(host);
			connection.setPeerPort(port);
			connection.setClient(!server);
			if (connection.setupServer(acceptedConnection, streamId))
			{
				connectionList.add(connection);
				// Registering after the add means a later CLOSED change finds the connection in
				// the list and removes it.
				connection.addPropertyChangeListener(this);
				return connection;
			}
		}
		catch (Exception oops)
		{
			if (!(oops instanceof ClosedSelectorException))
				EventService.publishEvent(PrivateError.class, ProtocolConnection.class, oops);
			try
			{
				connection.terminate();
			}
			catch (Throwable t)
			{
			}
		}
		
		return null;
	}

	/**
	 * Only builds the reaper thread; start must follow init before any reaping happens.
	 */
	public void init() throws Exception
	{
		connectionList = new CopyOnWriteArrayList<ProtocolConnection>();
		reaper = new Thread("ProtocolService Reaper")
		{
			public void run()
			{
				readProperties();
				EventService.publishEvent(ThreadStarted.class, Thread.currentThread().getName());
				try
				{
					reaper();
				}
				catch (Throwable fatal)
				{
					EventService.publishEvent(PrivateError.class, fatal);
				}
				EventService.publishEvent(ThreadFinished.class, Thread.currentThread().getName());
			}
		};
	}
	
	/**
	 * The interrupt cuts the reaper's sleep short so it sees running as false promptly. A Thread
	 * can be started only once, so calling start after this throws IllegalThreadStateException.
	 */
	public void pause()
	{
		running = false;
		reaper.interrupt();
	}
	
	public void start()
	{
		running = true;
		reaper.setDaemon(true);
		reaper.start();
	}
	
	public void stop()
	{
		pause();
		
		for (ProtocolConnection p : connectionList)
		{
			p.terminate();
		}
		
		connectionList.clear();
	}

	/**
	 * Compares the new value with CLOSED by identity, so only that enum constant triggers the
	 * removal.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getNewValue() == ProtocolConnection.State.CLOSED)
		{
			ProtocolConnection p = (ProtocolConnection)evt.getSource();
			p.removePropertyChangeListener(this);
			connectionList.remove(p);
		}
	}

	public void healthCheck() 
	{
	}
	
	/**
	 * With the default of 600, the timeout is 600*1000+5000 = 605000 ms. The service lookup and
	 * the timeout are fixed for the life of this loop.
	 */
	private void reaper()
	{
		int keepaliveTimeout = (MAX_KEEPALIVE*1000)+5000;

		ServerConnectionService serverConnectionService = (ServerConnectionService)BootStrap.getInstance().getService(ServerConnectionService.class);

		while (running)
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException discard)
			{
			}
			long now = System.currentTimeMillis();
			for (ProtocolConnection connection : connectionList)
			{
				if (connection.getState() != ProtocolConnection.State.CLOSED)
				{
					// Checks run every five seconds, so a connection last used at time t is closed
					// between about 605 and 610 seconds after t.
					if ((now - connection.getLastAccessTime()) > keepaliveTimeout)
					{
						//
						// Only report the inactivity timeout when the session is no longer current;
						// the connection is terminated either way.
						//
						if (serverConnectionService == null || !serverConnectionService.isSessionCurrent(connection.getSessionId()))
						{
							EventService.publishEvent(InactivityTimeoutExpired.class,
									Long.valueOf(now),
									Long.valueOf(connection.getLastAccessTime()),
									connection.getSessionId(),
									connection);
						}
						
						try
						{
							connection.terminate();
						}
						catch (Throwable t)
						{
							EventService.publishEvent(PrivateError.class, t, connection);
						}
						connectionList.remove(connection);
					}
				}
				else
				{
					// Connections already CLOSED whose removal was missed are terminated again and
					// dropped on the next pass.
					try
					{
						connection.terminate();
					}
					catch (Throwable t)
					{
						EventService.publishEvent(PrivateError.class, t, connection);
					}
					connectionList.remove(connection);
				}
			}
		}
	}
	
	/**
	 * Advertises the simple class name, "ProtocolService".
	 */
	public String getAdvertisedCapability() 
	{
		return getClass().getSimpleName();
	}
}
