package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.ClientProtocolVersionQuery;
import com.talveno.jsf.services.event.events.DebugInfoEvent;
import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;
import com.talveno.jsf.services.protocoltunnel.ProtocolConnection;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Picks a versioned implementation from this package by class name and forwards every call to it;
 * until one is chosen, the forwarding methods return placeholders (CLOSED, -1, 0, null, "<null>").
 */
public class ProtocolConnectionBaseImpl implements ProtocolConnection
{
    /**
     * Maps simple class name to fully qualified name, filled once when the class loads.
     */
    static Map<String,String> supportedClasses = new HashMap<String,String>();
    private ProtocolConnection impl;
    private List<String> protocolConnectionImplementations;
    private List<PropertyChangeListener> propertyChangeListeners;
    private String host;
    private int port;
    private boolean isClient;
    
    static {
	    // Classes are scanned from the filesystem when running from a directory, otherwise from
	    // the jar at the code source location.
	    URL location = ProtocolConnectionBaseImpl.class.getProtectionDomain().getCodeSource().getLocation();

        try {
		String dir = location.getFile().replaceAll("%20"," "); // undo URL-encoding of spaces in the path
		Class<?>[] classes;
		if (new File(dir).isDirectory())
		{
			classes = BootStrap.getClassesFromFilesystem("com.talveno.jsf.services.protocoltunnel.versions");
		}
		else
		{
			classes = BootStrap.getClassesFromJar(location, "com.talveno.jsf.services.protocoltunnel.versions");

		}
		for (Class<?> c : classes)
		{
			try
			{
				supportedClasses.put(c.getSimpleName(), c.getName());
			}
			catch(Exception e)
			{
			}
		}
	} catch (Exception e) {
	}
    }
    
    public ProtocolConnectionBaseImpl(String protocol) throws IOException
    {
	    // Normalizes case, so "hTTP" becomes "Http" and the candidates are classes named like
	    // "HttpProtocolConnection_V2"; a null or empty protocol throws.
	    protocol = protocol.substring(0, 1).toUpperCase() + protocol.substring(1).toLowerCase();
	    String protocolConnectionClass = protocol + "ProtocolConnection";
	    
	    protocolConnectionImplementations = new LinkedList<String>();
	    for (String s : supportedClasses.keySet())
	    {
	    	if (s.startsWith(protocolConnectionClass))
	    	{
	    		protocolConnectionImplementations.add(s);
	    	}
	    }
	    
	    // newest version first
	    Collections.sort(protocolConnectionImplementations, String.CASE_INSENSITIVE_ORDER);
	    // Case-insensitive sort then reverse, so "..._V2" is tried before "..._V1".
	    Collections.reverse(protocolConnectionImplementations);

	    propertyChangeListeners = new LinkedList<PropertyChangeListener>();
    }

	@Override
	public void setPeerHost(String host)
	{
		this.host = host;
	}



	@Override
	public void setPeerPort(int port)
	{
		this.port = port;
	}



	@Override
	public void setClient(boolean isClient)
	{
		this.isClient = isClient;
	}


	private ProtocolConnection getProtocolConnectionInstance(String supportedClass) throws Exception
	{
		ProtocolConnection result = null;

		if (supportedClass != null) {

			Class.forName(supportedClass);
			Class<?> protocolImpl = Class.forName(supportedClass);
			result = (ProtocolConnection)protocolImpl.newInstance();

			// apply these in case they were called before the impl instance was inited
			
			result.setPeerHost(host);
			result.setPeerPort(port);
			result.setClient(isClient);
			
			// Listeners added before selection are copied onto every candidate that is created.
			for (PropertyChangeListener listener : propertyChangeListeners)
			{
				result.addPropertyChangeListener(listener);
			}

		}
		
		return(result);
	}

	@Override
    public boolean setupClient() throws IOException
    {
		// Tries candidates newest first and keeps the first whose setupClient succeeds; if none
		// does, the last recorded exception is thrown, or false is returned when every candidate
		// simply declined.
		IOException last = null;
		for (String protocolConnectionImplementation : protocolConnectionImplementations)
		{
		    String supportedClass = supportedClasses.get(protocolConnectionImplementation);
			try {
			    impl = getProtocolConnectionInstance(supportedClass);
			}
			catch(Exception e)
			{
				last = new IOException(e.toString());
				continue;
			}
			EventService.publishEvent(ClientProtocolVersionQuery.class, supportedClass);
			try
			{
				if (impl.setupClient())
					return(true);
				else
				{
					EventService.publishEvent(ClientProtocolVersionQuery.class, supportedClass, false);
					continue;
				}
			}
			catch(IOException e)
			{
				// A candidate that threw is terminated before the next one is tried.
				impl.terminate();
				last = e;
				EventService.publishEvent(ClientProtocolVersionQuery.class, supportedClass, false, e);
			}
		}
		
		if (last != null)
			throw(last);
		else
			return(false);
    }

	@Override
    public boolean setupServer(AcceptedConnection acceptedConnection, String streamId) throws IOException
    {
		// Each candidate inspects the first 64 bytes of the connection to decide whether it speaks
		// the incoming protocol.
		IOException last = null;
    	for (String protocolConnectionImplementation : protocolConnectionImplementations)
    	{
		    String supportedClass = supportedClasses.get(protocolConnectionImplementation);
    		try {
			    impl = getProtocolConnectionInstance(supportedClass);
			}
			catch(Exception e)
			{
				last = new IOException(e.toString());
				continue;
			}
    		
    		byte[] header = new byte[64];
    		ByteBuffer peekahead = acceptedConnection.peek(64);
    		// Fewer than 64 bytes available ends the search with false, without trying the
    		// remaining candidates.
    		if (peekahead == null)
    			return false;
    		peekahead.get(header);
    		// Each candidate reads its own copy of the header bytes.
    		ByteArrayInputStream bis = new ByteArrayInputStream(header);
		    	        
            EventService.publishEvent(DebugInfoEvent.class, "Asking for supporability", supportedClass, impl);

            Support supported = impl.isSupported(bis);
            
            EventService.publishEvent(DebugInfoEvent.class, "Supported", supported);

            if (Support.UNSUPPORTED == supported)
	    		continue;

            EventService.publishEvent(DebugInfoEvent.class, "Attempting to set up", supportedClass, impl);

            // A supported candidate whose setup returns false lets the search continue.
            if (impl.setupServer(acceptedConnection, streamId))
            	return(true);
    	}
		if (last != null)
			throw(last);
		else
			return(false);
    }

	@Override
    public State getState()
    {
        if (impl == null)
        	return(State.CLOSED);
        
        return impl.getState();
    }

    @Override
    public int decodeProtocolStream(byte[] tempBuffer) throws IOException
    {
        if (impl == null)
            return -1;
        return impl.decodeProtocolStream(tempBuffer);
    }

    @Override
    public void terminate()
    {
        if (impl == null)
        	return;
        
        impl.terminate();
    }

    @Override
    public int encodeProtocolStream(byte[] tempBuffer, int n) throws IOException
    {
        if (impl == null)
            return -1;
        
        return impl.encodeProtocolStream(tempBuffer, n);
    }

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		// Before selection, listener changes go to the pending list; afterwards, they go only to
		// the chosen implementation.
		if (impl == null) {
			propertyChangeListeners.remove(listener);
		} else {
			impl.removePropertyChangeListener(listener);
		}
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (impl == null) {
			propertyChangeListeners.add(listener);
		} else {
			impl.addPropertyChangeListener(listener);
		}
	}

	@Override
	public long getCurrentTransferRate() {
		if (impl == null)
			return 0;
		return impl.getCurrentTransferRate();
	}

	@Override
	public Support isSupported(InputStream input) {
		if (impl == null)
			return null;
		return impl.isSupported(input);
	}

	@Override
	public long getLastAccessTime() {
		if (impl == null)
			return 0;
		return impl.getLastAccessTime();
	}

	@Override
	public InetAddress getLocalInetAddress() {
		if (impl == null)
			return null;
		return impl.getLocalInetAddress();
	}

	@Override
	public String getSessionId()
	{
		if (impl == null)
			return "<null>";
		return impl.getSessionId();
	}


}
