package com.talveno.jsf.services.protocoltunnel.handlers;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.InstrumentedInputStream;
import com.talveno.jsf.services.event.StreamType;
import com.talveno.jsf.services.event.events.DataTransmission;
import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;
import com.talveno.jsf.services.protocoltunnel.ProtocolService;
import com.talveno.jsf.services.protocoltunnel.versions.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpServerProtocolHandler implements ServerProtocolHandler
{
	public static final ByteBuffer HTTP_200_OK;
	public static final ByteBuffer KEEP_ALIVE;
	public static final ByteBuffer CONNECTION_CLOSE;
	public static final ByteBuffer HTTP_HEADERS_END;

	private AcceptedConnection acceptedConnection;

	private HttpMethod method;
	private boolean proxied;

	private InstrumentedInputStream putbackInput;

	protected static Pattern httpHeaderPattern = Pattern.compile("(\\w+) (\\S+) HTTP/(\\d+).(\\d+)");

	public HttpServerProtocolHandler()
	{
	}

	public void setAcceptedConnection(AcceptedConnection acceptedConnection)
	{
		this.acceptedConnection = acceptedConnection;		
	}

	static
	{
		byte[] tmp;

		tmp = "HTTP/1.1 200 OK\r\n".getBytes();
		HTTP_200_OK = ByteBuffer.allocateDirect(tmp.length);
		HTTP_200_OK.put(tmp);
		HTTP_200_OK.flip();

		tmp = ("Keep-Alive: timeout=" + ProtocolService.MAX_KEEPALIVE + ", max=1000\r\nConnection: Keep-alive\r\n").getBytes();
		KEEP_ALIVE = ByteBuffer.allocateDirect(tmp.length);
		KEEP_ALIVE.put(tmp);
		KEEP_ALIVE.flip();

		tmp = "Connection: Close\r\n".getBytes();
		CONNECTION_CLOSE = ByteBuffer.allocateDirect(tmp.length);
		CONNECTION_CLOSE.put(tmp);
		CONNECTION_CLOSE.flip();

		tmp = "\r\n".getBytes();
		HTTP_HEADERS_END = ByteBuffer.allocateDirect(tmp.length);
		HTTP_HEADERS_END.put(tmp);
		HTTP_HEADERS_END.flip();
	}

	public boolean acceptRequestHeader() throws IOException
	{
		String input = readLineFromEncodedInputStream();
		if (input == null) { return false; }

		Matcher matcher = httpHeaderPattern.matcher(input);

		// Returns false when the request line does not match; the caller gets no other detail.
		if (matcher.matches() == false || matcher.groupCount() != 4)
		{
			return false;
		}

		// Only GET or POST is accepted, and only for a path starting with the client's uriPath, so
		// both ends must use the same path property.
		if ((matcher.group(1).equalsIgnoreCase("GET") == false && matcher.group(1).equalsIgnoreCase("POST") == false) ||
		!matcher.group(2).startsWith(HttpClientProtocolHandler.uriPath))
		{
			return false;
		}

		if (matcher.group(1).equalsIgnoreCase("GET"))
		{
			method = HttpMethod.GET;
		}
		else
		{
			method = HttpMethod.POST;
		}

		proxied = false;

		ByteArrayInputStream decodedInputStream = null;
		int maxHeaderLines = 20;

		while (true)
		{
			input = readLineFromEncodedInputStream();
			if (input == null) { break; }

			// A Via header marks the request as proxied, so a POST reply then closes the
			// connection instead of keeping it alive.
			if (input.contains("Via:")) { proxied = true; }

			if (method == HttpMethod.GET && input.startsWith("Cookie: "))
			{
				EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 1, input.length(), input);

				// this is the payload 
				String cookiePayload = input.substring("Cookie: ".length());

				String[] cookieCrumbs = cookiePayload.split(";");

				for (String crumb : cookieCrumbs)
				{
					crumb = crumb.trim();
					// Only the first "p=" crumb is decoded. Other cookies on the same header are
					// skipped.
					if (crumb.startsWith(HttpClientProtocolHandler.COOKIE_PAYLOAD))
					{
						String base64payload = crumb.substring(HttpClientProtocolHandler.COOKIE_PAYLOAD.length()).trim();

						byte[] payload = Base64.decode(base64payload, 24);

						decodedInputStream = new ByteArrayInputStream(payload);
						break;
					}
				}
			}

			// The counter is checked before the blank-line test, so at most 20 header lines count,
			// blank terminator included. A 21st line rejects the request even if it is blank.
			if (maxHeaderLines-- == 0) { return false; }

			if (input.equals("")) { break; }
		}

		// The decoded payload becomes the putback input, so later reads consume it before any
		// socket data.
		if (decodedInputStream != null)
		{
			setPutbackEncodedInputStream(decodedInputStream, "Cookie");
		}

		return true;
	}	

	protected void setPutbackEncodedInputStream(InputStream input, String stremIdPrefix)
	{
		putbackInput = new InstrumentedInputStream(new BufferedInputStream(input), StreamType.WRAPPED, this, stremIdPrefix + ":");
	}

	public void finishResponse() throws IOException
	{
		if (proxied)
		{
		}
	}

	public void prepareResponseHeader(int bytesToTransmit) throws IOException
	{
		// Schedule the prefixes to be written
		ByteBuffer[] scatter = new ByteBuffer[4];

		// slice() gives each response its own position over the shared static buffers. Writing
		// from the slice leaves the originals ready for the next response.
		scatter[0] = HTTP_200_OK.slice();
		// For example, 512 bytes produces "Content-length: 512\r\n".
		scatter[1] = ByteBuffer.wrap(("Content-length: " + bytesToTransmit + "\r\n").getBytes());

		// A proxied POST is answered with Connection: Close. Everything else gets Keep-Alive with
		// timeout MAX_KEEPALIVE and max 1000.
		if (proxied && method == HttpMethod.POST)
		{
			scatter[2] = CONNECTION_CLOSE.slice();
		}
		else
		{
			scatter[2] = KEEP_ALIVE.slice();
		}

		scatter[3] = HTTP_HEADERS_END.slice();

		acceptedConnection.write(scatter);
	}

	protected String readLineFromEncodedInputStream() throws IOException
	{
		// The putback stream is used only while it still has bytes. Once it is drained it is
		// dropped and every read goes to the connection.
		if (putbackInput != null && putbackInput.available() > 0)
		{
			return putbackInput.readLine();
		}

		putbackInput = null;
		return acceptedConnection.readLine();
	}

	public int peek() throws IOException
	{
		int peek = -1;

		if (putbackInput != null && putbackInput.available() > 0)
		{
			// mark(1) and reset() return the peeked byte to the putback stream.
			putbackInput.mark(1);
			peek = putbackInput.read();
			putbackInput.reset();
		}
		else
		{
			putbackInput = null;
			peek = acceptedConnection.peek();
		}

		return peek;
	}

	public int read() throws IOException
	{
		if (putbackInput != null && putbackInput.available() > 0)
		{
			return putbackInput.read();
		}

		putbackInput = null;
		return acceptedConnection.read();
	}

	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (putbackInput != null && putbackInput.available() > 0)
		{
			return putbackInput.read(buffer, offset, length);
		}

		putbackInput = null;
		return acceptedConnection.read(buffer, offset, length);
	}

	public ByteBuffer readSlice(int length) throws IOException
	{
		if (putbackInput != null && putbackInput.available() > 0)
		{
			byte[] buffer = new byte[length];
			putbackInput.read(buffer);
			return ByteBuffer.wrap(buffer);
		}

		putbackInput = null;
		return acceptedConnection.slice(length);
	}

	public void write(int data) throws IOException
	{
		// Only the low 8 bits of data are written.
		byte[] tmp = new byte[1];
		tmp[0] = (byte)data;
		write(tmp);
	}

	public void write(byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		acceptedConnection.write(buffer, offset, length);
	}

	public String toString()
	{
		return acceptedConnection.toString();
	}

	public void close()
	{
		acceptedConnection.close();
	}
}
