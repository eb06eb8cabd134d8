package com.talveno.jsf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talveno.jsf.services.event.Event;
import com.talveno.jsf.services.event.EventListener;
import com.talveno.jsf.services.event.EventMask;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.InvalidHTTPSessionRequested;
import com.talveno.jsf.services.protocoltunnel.handlers.HttpClientProtocolHandler;
import com.talveno.jsf.services.protocoltunnel.handlers.HttpOutputStream;
import com.talveno.jsf.services.protocoltunnel.versions.Tunnel_V2;
import com.talveno.jsf.services.protocoltunnel.versions.TunnelPacket;
import com.talveno.jsf.services.protocoltunnel.versions.TunnelPacketSequenceGenerator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A tunnel server and client, run as BootStrap runs them, on loopback in front of an echo service.
 */
public class TunnelTest
{
	private static final TunnelPacketSequenceGenerator ZERO = new TunnelPacketSequenceGenerator()
	{
		public int getNextSequenceNumber()
		{
			return 0;
		}
	};

	private static ServerSocket echo;
	private static BlockingQueue<Socket> targets = new LinkedBlockingQueue<Socket>();
	private static ServerSocketChannel tunnelServer;
	private static ServerSocket tunnelClient;

	@BeforeClass
	public static void start() throws Exception
	{
		// 1 s keepalive: the reaper drops a connection idle for more than 6 s
		System.setProperty("com.talveno.jsf.protocolconnection.maxkeepalivesecs", "1");
		BootStrap.getInstance().startServices();

		InetAddress loopback = InetAddress.getLoopbackAddress();
		echo = new ServerSocket(0, 50, loopback);
		background(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket target = echo.accept();
						targets.add(target);
						background(new Runnable()
						{
							public void run()
							{
								echo(target);
							}
						});
					}
				}
				catch (IOException closed)
				{
				}
			}
		});

		tunnelServer = ServerSocketChannel.open();
		tunnelServer.socket().bind(new InetSocketAddress(loopback, 0));
		serve(tunnelServer, echo.getLocalPort());

		tunnelClient = new ServerSocket(0, 50, loopback);
		carry(tunnelClient, tunnelServer.socket().getLocalPort());
	}

	@AfterClass
	public static void stop() throws IOException
	{
		tunnelClient.close();
		tunnelServer.close();
		echo.close();
		BootStrap.getInstance().stopServices();
	}

	@Test(timeout = 60000)
	public void bytesComeBackSmallAndLargeAndTargetCloseEndsTheConnection() throws Exception
	{
		targets.clear();
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), tunnelClient.getLocalPort());
		socket.setSoTimeout(20000);
		final OutputStream output = socket.getOutputStream();
		DataInputStream input = new DataInputStream(socket.getInputStream());

		// under 1024 bytes a request is a GET with the data in its cookie
		output.write("hello".getBytes("US-ASCII"));
		byte[] small = new byte[5];
		input.readFully(small);
		assertEquals("hello", new String(small, "US-ASCII"));

		// larger ones are POSTs, split into several packets
		final byte[] large = new byte[300000];
		new Random(13).nextBytes(large);
		background(new Runnable()
		{
			public void run()
			{
				try
				{
					output.write(large);
				}
				catch (IOException e)
				{
				}
			}
		});
		byte[] back = new byte[large.length];
		input.readFully(back);
		assertArrayEquals(large, back);

		Socket target = targets.poll(5, TimeUnit.SECONDS);
		assertNotNull("the tunnel connected to the echo service", target);
		target.close();
		assertEquals(-1, input.read());
		socket.close();
	}

	@Test(timeout = 30000)
	public void aNewerVersionIsAnsweredWithTheServersOwn() throws IOException
	{
		HttpClientProtocolHandler handler = handler();
		Tunnel_V2 tunnel = new Tunnel_V2("localhost", tunnelServer.socket().getLocalPort());
		handler.prepareRequestHeader(9);
		tunnel.emitTunnelPacket(handler, 5, new byte[] { 3 }, 1, ZERO);
		handler.finishRequest();
		handler.acceptResponseHeader();

		TunnelPacket offer = tunnel.readTunnelPacket(handler, 5);
		assertNotNull("a version packet comes back", offer);
		assertArrayEquals(new byte[] { 2 }, offer.getBuffer());
	}

	@Test(timeout = 30000)
	public void anUnknownSessionIsDropped() throws Exception
	{
		final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
		EventListener listener = new EventListener()
		{
			public void eventOccured(Event event)
			{
				events.add(event);
			}
		};
		EventService eventService = (EventService)BootStrap.getInstance().getService(EventService.class);
		eventService.subscribe(listener, new EventMask(InvalidHTTPSessionRequested.class));
		try
		{
			String session = "0123456789abcdef0123456789abcdef";
			HttpClientProtocolHandler handler = handler();
			Tunnel_V2 tunnel = new Tunnel_V2("localhost", tunnelServer.socket().getLocalPort());
			handler.prepareRequestHeader(28 + session.length());
			tunnel.emitTunnelPacket(handler, 1, session.getBytes("US-ASCII"), session.length(), ZERO);
			tunnel.emitBurstPacket(handler, 0, ZERO);
			tunnel.emitBurstPacket(handler, 10, ZERO);
			handler.finishRequest();
			try
			{
				handler.acceptResponseHeader();
				fail("the server answered a request for an unknown session");
			}
			catch (IOException closedWithoutReply)
			{
			}
			Event event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull(event);
			assertEquals(session, event.getEventInfo()[2]);
		}
		finally
		{
			eventService.unsubscribe(listener);
		}
	}

	@Test(timeout = 30000)
	public void anIdleConnectionIsReaped() throws IOException
	{
		HttpOutputStream cookie = new HttpOutputStream();
		cookie.write(new byte[] { 5, 0, 0, 0, 0, 0, 0, 1, 2 });
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), tunnelServer.socket().getLocalPort());
		socket.setSoTimeout(20000);
		socket.getOutputStream().write(("GET " + HttpClientProtocolHandler.uriPath + "?unique=1 HTTP/1.1\r\n"
				+ "Host: localhost\r\nCookie: " + HttpClientProtocolHandler.COOKIE_PAYLOAD + cookie + "\r\n\r\n").getBytes("US-ASCII"));

		InputStream input = socket.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(input.read());
		long answered = System.currentTimeMillis();
		int c;
		while ((c = input.read()) != -1)
			reply.write(c);
		long idle = System.currentTimeMillis() - answered;
		socket.close();

		assertTrue(reply.toString("US-ASCII"), reply.toString("US-ASCII").startsWith("HTTP/1.1 200 OK"));
		assertTrue("closed after " + idle + " ms idle", idle >= 5000);
	}

	@Test(timeout = 30000)
	public void aRefusedTargetIsPrintedOnStandardError() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket nothing = new ServerSocket(0, 50, loopback);
		int deadPort = nothing.getLocalPort();
		nothing.close();
		ServerSocketChannel server = ServerSocketChannel.open();
		server.socket().bind(new InetSocketAddress(loopback, 0));
		ServerSocket client = new ServerSocket(0, 50, loopback);
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try
		{
			serve(server, deadPort);
			carry(client, server.socket().getLocalPort());
			Socket socket = new Socket(loopback, client.getLocalPort());
			socket.getOutputStream().write(new byte[] { 1 });
			assertEquals(-1, socket.getInputStream().read());
			socket.close();
			String refusal = "ERROR ERROR PeerConnectException [java.net.ConnectException: Connection refused, localhost, " + deadPort + "]";
			while (!printed.toString("UTF-8").contains(refusal))
				Thread.sleep(50);
		}
		finally
		{
			System.setErr(err);
			client.close();
			server.close();
		}
	}

	private static HttpClientProtocolHandler handler()
	{
		HttpClientProtocolHandler handler = new HttpClientProtocolHandler();
		handler.setPeer("localhost", tunnelServer.socket().getLocalPort());
		return handler;
	}

	private static void echo(Socket target)
	{
		try
		{
			InputStream in = target.getInputStream();
			OutputStream out = target.getOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		}
		catch (IOException closed)
		{
		}
	}

	/**
	 * Runs a tunnel server on the listener, to the target port on localhost, as BootStrap does.
	 */
	private static void serve(final ServerSocketChannel listener, final int targetPort)
	{
		background(new Runnable()
		{
			public void run()
			{
				try
				{
					BootStrap.runServer(listener, "localhost", targetPort);
				}
				catch (IOException closed)
				{
				}
			}
		});
	}

	/**
	 * Runs a tunnel client on the local socket, through the tunnel server on localhost, as BootStrap does.
	 */
	private static void carry(final ServerSocket local, final int serverPort)
	{
		background(new Runnable()
		{
			public void run()
			{
				try
				{
					BootStrap.runClient(local, "localhost", serverPort);
				}
				catch (IOException closed)
				{
				}
			}
		});
	}

	private static void background(Runnable job)
	{
		Thread thread = new Thread(job);
		thread.setDaemon(true);
		thread.start();
	}
}
