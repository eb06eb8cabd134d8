package com.talveno.jsf.services.protocoltunnel.handlers;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.InvalidHTTPServerResponse;
import com.talveno.jsf.services.event.events.StartOfConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

public class HttpClientProtocolHandler implements ClientProtocolHandler
{
	public static String uriPath = null;

	public static final int GET_THRESHOLD = 1024;  // below this size we use GET with Cookie

	public static final String COOKIE_PAYLOAD = "p=";

	private String peerHost;
	private int peerPort;
	private URL peerUrl;

	private HttpURLConnection activeConnection;
	
	private InputStream activeInputStream;
	private OutputStream activeOutputStream;

	private HttpMethod method;
	private HttpOutputStream httpOutputStream;
	private String sessionId;
	
	public HttpClientProtocolHandler()
	{
	}

	public void setPeer(String peerHost, int peerPort)
	{
		this.peerHost = peerHost;
		this.peerPort = peerPort;
	}	

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Read once at class load. The server also uses uriPath as the required prefix of request
	 * paths.
	 */
	static
	{
		String path = BootStrap.getInstance().getProperty("com.talveno.jsf.protocoltunnel.HTTP.path");
		
		if (path == null) { uriPath = "/talveno/tunnel/v2/http"; }
		else { uriPath = path; }
	}

	int postCount = 0;
	public void prepareRequestHeader(int bytesToTransmit) throws IOException
	{
		// The millisecond timestamp makes the URL different from one request to the next.
		peerUrl = new URL("HTTP://" + peerHost + ":" + peerPort + uriPath + "?unique=" + System.currentTimeMillis());
		EventService.publishEvent(StartOfConnection.class, peerHost, peerPort, peerUrl, "POST", sessionId);
		activeConnection = (HttpURLConnection)peerUrl.openConnection();

		activeConnection.setDoInput(true);

		activeConnection.setAllowUserInteraction(true);
		activeConnection.setRequestProperty("HTTP-Version", "HTTP/1.1");
		activeConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");
		activeConnection.setRequestProperty("Connection", "Keep-Alive");
		activeConnection.setRequestProperty("Proxy-Connection", "Keep-Alive");

		activeConnection.setConnectTimeout(10000);
		activeConnection.setReadTimeout(30000);

		// Payloads under 1024 bytes are sent as a GET with the data in a cookie; larger ones are
		// sent as a POST body. For example, 1023 bytes goes as a GET and 1024 as a POST.
		if (bytesToTransmit < GET_THRESHOLD)
		{
			method = HttpMethod.GET;
			activeConnection.setRequestMethod("GET");
			httpOutputStream = new HttpOutputStream();
			activeOutputStream = null;
		}
		else
		{
			method = HttpMethod.POST;

			activeConnection.setDoOutput(true);
			activeConnection.setRequestMethod("POST");
			// The total written must equal bytesToTransmit exactly, because fixed-length mode
			// declares that size up front.
			activeConnection.setFixedLengthStreamingMode(bytesToTransmit);

			activeConnection.connect();

			httpOutputStream = null;
			activeOutputStream = new BufferedOutputStream(activeConnection.getOutputStream());
		}
	}

	public void finishRequest() throws IOException
	{
		if (method == HttpMethod.GET)
		{
			httpOutputStream.flush();
			// The cookie has to be set before connect(), so a GET only connects here, after every
			// write has gone into httpOutputStream. The server reads the text after "p=" as
			// Base64.
			activeConnection.setRequestProperty("Cookie", COOKIE_PAYLOAD + httpOutputStream.toString());
			activeConnection.connect();
		}
		else
		{
			activeOutputStream.flush();
		}

		// Writes are only valid between prepareRequestHeader and this call. After this,
		// getOutputStream returns null.
		httpOutputStream = null;
		activeOutputStream = null;
	}

	protected OutputStream getOutputStream() throws IOException
	{
		if (httpOutputStream != null)
		{
			return httpOutputStream;
		}
		return activeOutputStream;
	}

	public boolean acceptResponseHeader() throws IOException
	{
		int responseCode = activeConnection.getResponseCode();

		// Any status other than 200 publishes an event and throws, and activeInputStream is left
		// as it was.
		if (responseCode != 200)
		{
			EventService.publishEvent(InvalidHTTPServerResponse.class, responseCode, activeConnection.getResponseMessage());
			throw new IOException(activeConnection.getResponseMessage());
		}

		activeInputStream = new BufferedInputStream(activeConnection.getInputStream());
		return true;
	}

	public int peek() throws IOException
	{
		int peek = -1;

		if (activeInputStream != null)
		{
			// mark(1) lets reset() rewind over the single byte read, so the next read returns it
			// again.
			activeInputStream.mark(1);
			peek = read();
			activeInputStream.reset();
		}

		return peek;
	}

	public int read() throws IOException
	{
		if (activeInputStream != null)
		{
			return activeInputStream.read();
		}
		return -1;
	}	

	public int read(byte[] buffer) throws IOException
	{
		if (activeInputStream != null)
		{
			return activeInputStream.read(buffer);
		}
		return -1;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (activeInputStream != null)
		{
			return activeInputStream.read(buffer, offset, length);
		}
		return -1;
	}

	public ByteBuffer readSlice(int length) throws IOException
	{
		// not supported

		return null;
	}

	public void write(int data) throws IOException
	{
		getOutputStream().write(data);
	}

	public void write(byte[] buffer) throws IOException
	{
		getOutputStream().write(buffer);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		getOutputStream().write(buffer, offset, length);
	}

	public InetAddress getLocalInetAddress()
	{
		if (activeConnection == null) { return null; }

		// theres no way to get to the local address of the connection without 
		// reflection.
		
		try
		{
			Class httpUrlConnectionClass = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
			java.lang.reflect.Field httpClientField = httpUrlConnectionClass.getDeclaredField("http");
			httpClientField.setAccessible(true);
			
			Class networkClientClass = Class.forName("sun.net.NetworkClient");
			java.lang.reflect.Field serverSocketField = networkClientClass.getDeclaredField("serverSocket");
			serverSocketField.setAccessible(true);
			
			// Any missing class, missing field or access failure falls through to the catch and
			// gives null.
			Object httpClientObject = httpClientField.get(activeConnection);
			Object serverSocketObject = serverSocketField.get(httpClientObject);

			// This also covers a null field, which fails instanceof.
			if (!(serverSocketObject instanceof Socket)) { return null; }

			Socket socket = (Socket)serverSocketObject;
			return socket.getLocalAddress();
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	public String toString()
	{
		return "HTTP Client " + sessionId;
	}
}
