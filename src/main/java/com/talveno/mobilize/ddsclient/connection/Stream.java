package com.talveno.mobilize.ddsclient.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.util.encoders.Base64;

/**
 * Lines and raw bytes over a port. It always reads from the port's current channel, so it keeps
 * working after TLS has been laid over the port.
 */
public class Stream {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/** key=value or key="value with spaces" */
	private static final Pattern PARAM = Pattern.compile("(\\w+)=(\"([^\"]*)\"|\\S*)");

	private final Port port;
	private ByteBuffer in;
	private ByteBuffer out;

	public Stream(Port port, String loggerName) {
		this(port, loggerName, 8192);
	}

	public Stream(Port port, String loggerName, int bufferSize) {
		this.port = port;
		this.in = ByteBuffer.allocate(bufferSize);
		this.out = ByteBuffer.allocate(bufferSize);
	}

	public void print(String text) throws IOException {
		byte[] bytes = text.getBytes(UTF8);
		OutputStream os = port.getOutputStream();
		// written in pieces of the out buffer's size
		for (int pos = 0; pos < bytes.length; pos += out.capacity()) {
			out.clear();
			out.put(bytes, pos, Math.min(out.capacity(), bytes.length - pos));
			os.write(out.array(), 0, out.position());
		}
		os.flush();
	}

	public void println(String text) throws IOException {
		print(text + "\n");
	}

	/** Makes the out buffer at least size bytes long. */
	public void resizeOut(int size) {
		if (size > out.capacity())
			out = ByteBuffer.allocate(size);
	}

	public ByteBuffer getIn() {
		return in;
	}

	/**
	 * Reads what has arrived (at least one byte, waiting for it) into the in buffer and returns it
	 * ready to be read.
	 */
	public ByteBuffer get() throws IOException {
		int n = port.getInputStream().read(in.array(), in.arrayOffset() + in.position(), in.remaining());
		if (n < 0)
			throw new IOException("connection closed by peer");
		in.position(in.position() + n);
		in.flip();
		return in;
	}

	/**
	 * Reads one line, its line end included, waiting at most timeoutInMS (0: no limit). A
	 * time-out throws a SocketTimeoutException.
	 */
	public String read(int timeoutInMS, boolean useUtf8Decoding) throws IOException {
		port.setTimeout(timeoutInMS);
		try {
			return new String(readLineBytes(), useUtf8Decoding ? UTF8 : Charset.defaultCharset());
		} finally {
			port.setTimeout(0);
		}
	}

	/**
	 * Reads one line into a map: _simpleMsg is the whole line with its line end; a line starting
	 * with mid=&lt;id&gt; adds _mid and each name=value parameter that follows.
	 */
	public Map<String, String> readMsg() throws IOException {
		String line = new String(readLineBytes(), UTF8);
		Map<String, String> map = new HashMap<String, String>();
		map.put("_simpleMsg", line);
		if (line.startsWith("mid=")) {
			Matcher m = PARAM.matcher(line);
			while (m.find()) {
				String value = m.group(3) != null ? m.group(3) : m.group(2);
				map.put(m.group(1).equals("mid") ? "_mid" : m.group(1), value);
			}
		}
		return map;
	}

	private byte[] readLineBytes() throws IOException {
		InputStream is = port.getInputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = is.read()) != -1) {
			line.write(b);
			if (b == '\n')
				break;
		}
		if (line.size() == 0)
			throw new IOException("connection closed by peer");
		return line.toByteArray();
	}

	public void expectMatch(String expected, String response) throws ConnectionException {
		if (response == null || !response.matches(expected))
			throw new ConnectionException("expected '" + expected.trim() + "' but got '" + (response == null ? null : response.trim()) + "'");
	}

	/** The token sent with userdata: the password, Base64 of its UTF-8 bytes. */
	public String getUserData(char[] password) {
		return new String(Base64.encode(new String(password).getBytes(UTF8)), UTF8);
	}
}
