package com.talveno.jsf.services.serverconnection;

import com.talveno.jsf.services.Service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the tunnel server's sessions: each is a connection to the target, found by its session id
 * from any HTTP connection. A session is current until its target connection ends.
 */
public class ServerConnectionService implements Service
{
	/** Session ids are this many ASCII characters. */
	public static final int SESSION_ID_LENGTH = 32;

	private Map<String, ServerConnection> connections;

	public void init()
	{
		connections = new ConcurrentHashMap<String, ServerConnection>();
	}

	public void start()
	{
	}

	public void stop()
	{
		for (ServerConnection connection : connections.values())
			connection.close();
	}

	/**
	 * A new session with a fresh id; connect it before use.
	 */
	public ServerConnection getConnection()
	{
		ServerConnection connection = new ServerConnection(this, UUID.randomUUID().toString().replace("-", ""));
		connections.put(connection.getSessionId(), connection);
		return connection;
	}

	/**
	 * The session with that id, or null.
	 */
	public ServerConnection getConnection(String sessionId)
	{
		return connections.get(sessionId);
	}

	public boolean isSessionCurrent(String sessionId)
	{
		return sessionId != null && connections.containsKey(sessionId);
	}

	void remove(ServerConnection connection)
	{
		connections.remove(connection.getSessionId());
	}

	public String getAdvertisedCapability()
	{
		return getClass().getSimpleName();
	}
}
