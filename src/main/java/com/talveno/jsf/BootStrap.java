package com.talveno.jsf;

import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.Event;
import com.talveno.jsf.services.event.EventListener;
import com.talveno.jsf.services.event.EventMask;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.IOExceptionEvent;
import com.talveno.jsf.services.event.events.InactivityTimeoutExpired;
import com.talveno.jsf.services.event.events.InvalidHTTPServerResponse;
import com.talveno.jsf.services.event.events.InvalidHTTPSessionRequested;
import com.talveno.jsf.services.event.events.InvalidHandshakeReceived;
import com.talveno.jsf.services.event.events.PeerConnectException;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.UnexpectedPacketLengthReceived;
import com.talveno.jsf.services.event.events.UnexpectedPacketTypeReceived;
import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;
import com.talveno.jsf.services.protocoltunnel.ProtocolConnection;
import com.talveno.jsf.services.protocoltunnel.ProtocolService;
import com.talveno.jsf.services.protocoltunnel.versions.ProtocolConnectionBaseImpl;
import com.talveno.jsf.services.resourcepool.ResourcePoolService;
import com.talveno.jsf.services.serverconnection.ServerConnectionService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Start of the protocol tunnel. Holds the services (found by class through their advertised
 * capability) and the settings (system properties), and runs one side of the tunnel:
 *
 * <pre>
 * server &lt;http port&gt; &lt;target host&gt; &lt;target port&gt;
 * client &lt;local port&gt; &lt;tunnel server host&gt; &lt;tunnel server port&gt;
 * </pre>
 */
public class BootStrap
{
	private static final BootStrap instance = new BootStrap();

	private Map<String, Service> services = new LinkedHashMap<String, Service>();

	public static BootStrap getInstance()
	{
		return instance;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 4 || !(args[0].equals("server") || args[0].equals("client")))
		{
			System.err.println("usage: server <http port> <target host> <target port>");
			System.err.println("       client <local port> <tunnel server host> <tunnel server port>");
			System.exit(2);
		}
		getInstance().startServices();
		int port = Integer.parseInt(args[1]);
		int peerPort = Integer.parseInt(args[3]);
		if (args[0].equals("server"))
		{
			ServerSocketChannel listener = ServerSocketChannel.open();
			listener.socket().bind(new InetSocketAddress(port));
			System.out.println("Tunnel server on port " + port + " to " + args[2] + ":" + peerPort);
			runServer(listener, args[2], peerPort);
		}
		else
		{
			ServerSocket local = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			System.out.println("Tunnel client on local port " + port + " through " + args[2] + ":" + peerPort);
			runClient(local, args[2], peerPort);
		}
	}

	/**
	 * Registers, initialises and starts the services, the event service first; publishing starts
	 * once all are running, with the events of warning or error severity printed to standard
	 * error, one line each.
	 */
	public void startServices() throws Exception
	{
		EventService eventService = new EventService();
		Service[] all = { eventService, new ResourcePoolService(), new ServerConnectionService(), new ProtocolService() };
		for (Service service : all)
		{
			services.put(service.getAdvertisedCapability(), service);
			service.init();
			service.start();
		}
		eventService.subscribe(new EventListener()
		{
			public void eventOccured(Event event)
			{
				System.err.println(event);
			}
		}, new EventMask(IOExceptionEvent.class, InactivityTimeoutExpired.class, InvalidHTTPServerResponse.class,
				InvalidHTTPSessionRequested.class, InvalidHandshakeReceived.class, PeerConnectException.class,
				PrivateError.class, UnexpectedPacketLengthReceived.class, UnexpectedPacketTypeReceived.class));
		eventService.startPublishing();
	}

	/**
	 * Stops the services, last started first, and forgets them.
	 */
	public void stopServices()
	{
		List<Service> running = new ArrayList<Service>(services.values());
		services.clear();
		for (int i = running.size() - 1; i >= 0; i--)
			running.get(i).stop();
	}

	public Service getService(Class<?> serviceClass)
	{
		return services.get(serviceClass.getSimpleName());
	}

	public String getProperty(String name)
	{
		return System.getProperty(name);
	}

	/**
	 * Server side: hands each accepted HTTP connection, on its own thread, to the protocol service
	 * with the target. Returns by exception once the listener is closed.
	 */
	public static void runServer(ServerSocketChannel listener, final String targetHost, final int targetPort) throws IOException
	{
		final ProtocolService protocolService = (ProtocolService)getInstance().getService(ProtocolService.class);
		for (int stream = 1; ; stream++)
		{
			SocketChannel channel = listener.accept();
			channel.socket().setTcpNoDelay(true);
			final AcceptedConnection connection = new AcceptedConnection(channel);
			final String streamId = "HTTP " + stream;
			new Thread("Tunnel server " + streamId)
			{
				public void run()
				{
					if (protocolService.attachConnection("http", true, connection, targetHost, targetPort, streamId) == null)
						connection.close();
				}
			}.start();
		}
	}

	/**
	 * Client side: carries each connection to the local port through its own tunnel to the server.
	 * Returns by exception once the local socket is closed.
	 */
	public static void runClient(ServerSocket local, final String serverHost, final int serverPort) throws IOException
	{
		while (true)
		{
			final Socket socket = local.accept();
			new Thread("Tunnel client " + socket)
			{
				public void run()
				{
					carry(socket, serverHost, serverPort);
				}
			}.start();
		}
	}

	/**
	 * Bytes read from the socket are encoded into the tunnel on a second thread, decoded bytes are
	 * written to the socket on this one. The end of either side ends both.
	 */
	private static void carry(final Socket socket, String serverHost, int serverPort)
	{
		final ProtocolConnection connection;
		final InputStream input;
		OutputStream output;
		try
		{
			input = socket.getInputStream();
			output = socket.getOutputStream();
			connection = new ProtocolConnectionBaseImpl("http");
			connection.setPeerHost(serverHost);
			connection.setPeerPort(serverPort);
			connection.setClient(true);
			if (!connection.setupClient())
				throw new IOException("No tunnel to " + serverHost + ":" + serverPort);
		}
		catch (IOException e)
		{
			EventService.publishEvent(PeerConnectException.class, e, serverHost, serverPort);
			close(socket);
			return;
		}

		Thread encoder = new Thread("Encoder " + socket)
		{
			public void run()
			{
				byte[] buffer = new byte[64 * 1024];
				try
				{
					int count;
					while ((count = input.read(buffer)) > 0 && connection.encodeProtocolStream(buffer, count) >= 0)
						;
				}
				catch (IOException ended)
				{
				}
				connection.terminate();
			}
		};
		encoder.start();

		byte[] buffer = new byte[64 * 1024];
		try
		{
			int count;
			while ((count = connection.decodeProtocolStream(buffer)) >= 0)
				output.write(buffer, 0, count);
		}
		catch (IOException ended)
		{
		}
		connection.terminate();
		close(socket);
		encoder.interrupt();
	}

	private static void close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException discard)
		{
		}
	}

	/**
	 * The classes of a package found in class folders on the class path; nested classes included.
	 */
	public static Class<?>[] getClassesFromFilesystem(String packageName) throws IOException, ClassNotFoundException
	{
		List<Class<?>> classes = new ArrayList<Class<?>>();
		ClassLoader loader = BootStrap.class.getClassLoader();
		Enumeration<URL> folders = loader.getResources(packageName.replace('.', '/'));
		while (folders.hasMoreElements())
		{
			File[] files = new File(URLDecoder.decode(folders.nextElement().getFile(), "UTF-8")).listFiles();
			if (files == null)
				continue;
			for (File file : files)
			{
				String name = file.getName();
				if (name.endsWith(".class"))
					classes.add(Class.forName(packageName + "." + name.substring(0, name.length() - 6), false, loader));
			}
		}
		return classes.toArray(new Class<?>[classes.size()]);
	}

	/**
	 * The classes of a package in the jar at the given location; nested classes included.
	 */
	public static Class<?>[] getClassesFromJar(URL jar, String packageName) throws IOException, ClassNotFoundException, URISyntaxException
	{
		List<Class<?>> classes = new ArrayList<Class<?>>();
		ClassLoader loader = BootStrap.class.getClassLoader();
		String prefix = packageName.replace('.', '/') + "/";
		JarFile jarFile = new JarFile(new File(jar.toURI()));
		try
		{
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); )
			{
				String name = entries.nextElement().getName();
				if (name.startsWith(prefix) && name.endsWith(".class") && name.indexOf('/', prefix.length()) < 0)
					classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
			}
		}
		finally
		{
			jarFile.close();
		}
		return classes.toArray(new Class<?>[classes.size()]);
	}
}
