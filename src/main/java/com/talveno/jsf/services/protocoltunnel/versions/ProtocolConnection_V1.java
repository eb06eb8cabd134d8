package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DataTransmission;
import com.talveno.jsf.services.event.events.EndOfProtocolInputStream;
import com.talveno.jsf.services.event.events.IOExceptionEvent;
import com.talveno.jsf.services.event.events.InactivityTimeoutExpired;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.ProtocolStateChanged;
import com.talveno.jsf.services.event.events.ThreadFinished;
import com.talveno.jsf.services.event.events.ThreadStarted;
import com.talveno.jsf.services.event.events.UnexpectedPacketLengthReceived;
import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;
import com.talveno.jsf.services.protocoltunnel.ProtocolConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base for a tunnel that moves bytes between a raw stream pair and a protocol-encoded stream pair.
 * Subclasses supply the encoding, decoding and connection. This class runs the state changes, the
 * two transfer threads and an inactivity monitor. CLOSED is final.
 */
public abstract class ProtocolConnection_V1 implements ProtocolConnection {
	/**
	 * 65535 bytes, the size of the transfer buffers in encoder() and decoder().
	 */
	private static int BUFFER_SIZE = 64 * 1024 - 1;
	private List<PropertyChangeListener> propertyChangeListeners;
	private Thread readerThread;
	private Thread writerThread;
	private String peerHost;
	private int peerPort;
	private InstrumentedInputStream encodedInput;
	private InstrumentedOutputStream encodedOutput;
	private InstrumentedInputStream rawInput;
	private InstrumentedOutputStream rawOutput;
	private State state;
	private boolean client;
	private long lastAccessTime;
	private Thread accessMonitor;

	// Milliseconds without stream access before the connection is terminated
	private long maximumInactivityTimeout = (60 * 1000) + 5000;

	@Override
	public boolean setupClient() {
		// The connection to the peer is made only when no encoded stream was supplied beforehand.
		// A failed handshake returns false, and no transfer threads are started here;
		// startTransferThreads() does that.
		setState(State.INITIALIZED);
		if (encodedInput == null && encodedOutput == null) {
			setState(State.CONNECTING);
			if (!connectToPeer()) {
				return false;
			}
		}
		setState(State.HANDSHAKING);
		if (!performHandshakeRequest()) {
			return false;
		}
		setState(State.TUNNELLING);
		return true;
	}

	@Override
	public boolean setupServer(AcceptedConnection acceptedConnection,
			String streamId) {
		return setupServer(acceptedConnection.getInputStream(),
				acceptedConnection.getOutputStream(), streamId);
	}

	protected boolean setupServer(InputStream input, OutputStream output,
			String streamId) {
		setState(State.INITIALIZED);
		encodedInput = new InstrumentedInputStream(input, StreamType.WRAPPED,
				this, streamId);
		encodedOutput = new InstrumentedOutputStream(output,
				StreamType.WRAPPED, this, streamId);
		// connectToPeer() is called only when no raw stream was supplied. The encoded side is
		// always the given connection.
		if (rawInput == null && rawOutput == null) {
			setState(State.CONNECTING);
			if (!connectToPeer()) {
				return false;
			}
		}
		setState(State.HANDSHAKING);
		if (!performHandshakeResponse()) {
			return false;
		}
		setState(State.TUNNELLING);
		startTransferThreads();
		return true;
	}

	public void startTransferThreads() {
		// Construct and start the threads that do the actual byte transport
		// between the raw and encoded streams
		readerThread = new Thread("Encoder " + peerHost + ":" + peerPort
				+ " " + encodedOutput) {
			public void run() {
				// Inside run(), this refers to the thread object, not the connection.
				EventService
						.publishEvent(ThreadStarted.class, this, Thread.currentThread().getName());
				try {
					encoder();
					EventService
							.publishEvent(ThreadFinished.class, this, Thread.currentThread().getName());
				} catch (Throwable t) {
					EventService.publishEvent(PrivateError.class, this, Thread
							.currentThread().getName(), t);
					ProtocolConnection_V1.this.terminate();
				}

			}
		};
		writerThread = new Thread("Decoder " + peerHost + ":" + peerPort
				+ " " + encodedInput) {
			public void run() {
				EventService
						.publishEvent(ThreadStarted.class, this, Thread.currentThread().getName());
				try {
					decoder();
					EventService
							.publishEvent(ThreadFinished.class, this, Thread.currentThread().getName());
				} catch (Throwable t) {
					EventService
							.publishEvent(PrivateError.class, this, Thread.currentThread().getName(), t);
				}

			}
		};
		readerThread.start();
		writerThread.start();
	}

	/**
	 * Client side handshake with the server. Protocols that need one override
	 * this method; the default does nothing.
	 */
	protected boolean performHandshakeRequest() {
		return true;
	}

	/**
	 * Server side handshake with the client. Protocols that need one override
	 * this method; the default does nothing.
	 */
	protected boolean performHandshakeResponse() {
		return true;
	}

	protected void encoder() {
		if (rawInput == null) { // Threads will start and immediately terminate
			return;
		}

		byte buffer[] = new byte[BUFFER_SIZE];
		int byteCount = 0;
		while (state == State.TUNNELLING) {
			try {
				// encodeProtocolStream, and with it the idle timestamp, is reached only after raw
				// data arrives. A count of zero or less ends the tunnel.
				byteCount = rawInput.read(buffer);
			} catch (IOException e) {
				if (state != State.CLOSED) {
					terminate();
					EventService.publishEvent(IOExceptionEvent.class, e, rawInput);
				}
				return;
			}
			if (byteCount <= 0) {
				terminate();
				EventService.publishEvent(EndOfProtocolInputStream.class);
				break;
			}
			try {
				encodeProtocolStream(buffer, byteCount);
			} catch (IOException e) {
				if (state != State.CLOSED) {
					terminate();
					EventService.publishEvent(IOExceptionEvent.class, e, encodedOutput);
				}
				break;
			}
		}
	}

	protected void decoder() {
		byte buffer[] = new byte[BUFFER_SIZE];
		int byteCount = 0;
		while (state == State.TUNNELLING) {
			try {
				byteCount = decodeProtocolStream(buffer);
			} catch (IOException e) {
				if (state != State.CLOSED) {
					terminate();
					EventService.publishEvent(IOExceptionEvent.class, e, encodedInput);
				}
				return;
			}
			// A count of 0 writes nothing and loops to decode again.
			if (byteCount > 0) { // Some bytes to process - write to socket
				try {
					rawOutput.write(buffer, 0, byteCount);
					rawOutput.flush();
				} catch (IOException e) {
					if (state != State.CLOSED) {
						terminate();
						EventService.publishEvent(IOExceptionEvent.class, e, rawOutput);
					}
					break;
				}
			} else if (byteCount < 0) { // End of stream
				terminate();
				EventService.publishEvent(EndOfProtocolInputStream.class, this, encodedInput);
				break;
			}
		}
	}

	private void monitor() {
		try {
			// Runs until CLOSED. An interrupt during the sleep, sent on entering CLOSED, ends it
			// at once.
			while (state != State.CLOSED) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					return;
				}
				// This is checked only every 10 s. With the default 65000 ms, an idle connection
				// is closed between 65 and 75 s after its last access.
				if (System.currentTimeMillis() - lastAccessTime > maximumInactivityTimeout) {
					EventService.publishEvent(InactivityTimeoutExpired.class, System
							.currentTimeMillis(), this, lastAccessTime,
							maximumInactivityTimeout);
					terminate();
				}
			}
		} catch (Throwable t) {
			EventService.publishEvent(PrivateError.class, this, t);
		}
	}

	/**
	 * Reads data from the encoded stream and converts it into the raw format.
	 * 
	 * @param destination
	 *            - the buffer to fill with raw data
	 * @return - the number of bytes placed in the destination
	 * @throws IOException
	 *             If an exception occurs it will be passed to the caller
	 */
	public int decodeProtocolStream(byte[] destination) throws IOException {
		// Only these two methods and entering INITIALIZED refresh the idle clock. Direct reads and
		// writes on the instrumented streams do not.
		lastAccessTime = System.currentTimeMillis();
		return decodeProtocolStreamImpl(destination);
	}

	public int encodeProtocolStream(byte[] sourceData, int numberOfBytesToWrite)
			throws IOException {
		lastAccessTime = System.currentTimeMillis();
		return encodeProtocolStreamImpl(sourceData, numberOfBytesToWrite);
	}

	public void terminate() {
		// Setting CLOSED first makes the encoder and decoder loops exit. It also makes their catch
		// blocks skip a second terminate() and the IOException event for failures caused by the
		// closing below. A repeated call changes no state, since CLOSED is final.
		setState(State.CLOSED);
		if (readerThread != null && readerThread.isAlive()) {
			readerThread.interrupt();
		}
		if (writerThread != null && writerThread.isAlive()) {
			writerThread.interrupt();
		}
		// Each stream is marked interrupted before it is closed, so a thread about to read or
		// write stops instead of waiting. close() itself ignores the flag. Close failures
		// are swallowed so that every remaining stream still gets closed.
		if (encodedInput != null) {
			encodedInput.interrupt();
			try {
				encodedInput.close();
			} catch (Throwable t) {

			}
		}
		if (encodedOutput != null) {
			encodedOutput.interrupt();
			try {
				encodedOutput.close();
			} catch (Throwable t) {

			}
		}

		if (rawInput != null) {
			rawInput.interrupt();
			try {
				rawInput.close();
			} catch (Throwable t) {

			}
		}
		if (rawOutput != null) {
			rawOutput.interrupt();
			try {
				rawOutput.close();
			} catch (Throwable t) {

			}
		}
		// Listeners are cleared only after setState(CLOSED) above has already told them about the
		// close.
		propertyChangeListeners.clear();
	}

	public State getState() {
		return state;
	}

	protected void setState(State newState) {
		// Repeating the current state publishes nothing and notifies no listener.
		if (newState == state) {
			return;
		}
		// The CLOSED state is final so don't allow any changed from that state
		if (state == State.CLOSED) {
			return;
		}
		State oldState = state;
		state = newState;
		switch (state) {
		case CLOSED:
			// Wakes the inactivity monitor from its sleep so it returns at once.
			if (accessMonitor != null) {
				accessMonitor.interrupt();
			}
			break;
		case INITIALIZED:
			// The idle clock restarts here, so the timeout counts from initialization. The monitor
			// thread runs until the state becomes CLOSED.
			lastAccessTime = System.currentTimeMillis();
			accessMonitor = new Thread("Inactivity timer for " + this) {
				public void run() {
					monitor();
				}
			};
			accessMonitor.start();
		default:
			break;

		}
		// The event and the listeners run after the new state is stored, so getState() inside a
		// listener already returns newState.
		EventService.publishEvent(ProtocolStateChanged.class, this, oldState, newState);
		PropertyChangeEvent evt = new PropertyChangeEvent(this, "state",
				oldState, newState);
		propertyChanged(evt);
	}

	public ProtocolConnection_V1() {
		propertyChangeListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeListeners.add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeListeners.remove(listener);
	}

	/**
	 * Sub-classes should call this method if an existing property changes its
	 * value.
	 * 
	 * @param evt
	 *            a PropertyChangeEvent object describing the property change
	 */
	protected void propertyChanged(PropertyChangeEvent evt) {
		for (PropertyChangeListener l : propertyChangeListeners) {
			l.propertyChange(evt);
		}
	}

	public boolean isClient() {
		return client;
	}

	/**
	 * Marks whether this connection is the client side of the tunnel.
	 * 
	 * @param client
	 *            set to true for the client side, otherwise false
	 */
	public void setClient(boolean client) {
		this.client = client;
	}

	public long getMaximumInactivityTimeout() {
		return maximumInactivityTimeout;
	}

	/**
	 * Sets the maximum length of time between accesses to the streams before a
	 * the tunnel raises the InactivityTimeoutExpired event
	 * 
	 * @param maximumInactivityTimeout
	 *            maximum considered normal between accesses to the socket
	 */
	public void setMaximumInactivityTimeout(long maximumInactivityTimeout) {
		this.maximumInactivityTimeout = maximumInactivityTimeout;
	}

	public String getPeerHost() {
		return peerHost;
	}

	public void setPeerHost(String peerHost) {
		this.peerHost = peerHost;
	}

	public int getPeerPort() {
		return peerPort;
	}

	public void setPeerPort(int peerPort) {
		this.peerPort = peerPort;
	}

	protected InputStream getRawInputStream() {
		return rawInput;
	}

	protected OutputStream getRawOutputStream() {
		return rawOutput;
	}

	public void setRawInputStream(InputStream rawInput, String streamId) {
		this.rawInput = new InstrumentedInputStream(rawInput, StreamType.RAW,
				this, streamId);
	}

	public void setRawOutputStream(OutputStream rawOutput, String streamId) {
		this.rawOutput = new InstrumentedOutputStream(rawOutput,
				StreamType.RAW, this, streamId);
	}

	protected InputStream getEncodedInputStream() {
		return encodedInput;
	}

	protected void setEncodedInputStream(InstrumentedInputStream input) {
		encodedInput = input;
	}

	public void setEncodedInputStream(InputStream input, String streamId) {
		encodedInput = new InstrumentedInputStream(input, StreamType.WRAPPED,
				this, streamId);
	}

	protected OutputStream getEncodedOutputStream() {
		return encodedOutput;
	}

	public void setEncodedOutputStream(InstrumentedOutputStream output) {
		encodedOutput = output;
	}

	public void setEncodedOutputStream(OutputStream output, String streamId) {
		encodedOutput = new InstrumentedOutputStream(output,
				StreamType.WRAPPED, this, streamId);
	}

	/**
	 * Calculates the total number of bytes sent through both network streams
	 * since the creation of the tunnel.
	 * 
	 * @return total number of bytes sent
	 */
	public long getTotalBytesSent() {
		// Only the raw streams are counted, in both directions. Bytes on the encoded side are not
		// included.
		long bytes = 0;
		if (rawInput != null) {
			bytes += rawInput.getBytesTransferred();
		}
		if (rawOutput != null) {
			bytes += rawOutput.getBytesTransferred();
		}
		return bytes;
	}

	/**
	 * Calculates the current data transmission rate to both sockets. This is
	 * calculated by a simpe average since the creation of the tunnel.
	 * 
	 * @return the numnber of bytes per second send through the tunnel
	 */
	@Override
	public long getCurrentTransferRate() {
		// This is the sum of two whole-second averages. For example, 5000 bytes after 2.9 s gives
		// 5000 / 2 = 2500 per second for that stream.
		long rate = 0;
		if (rawInput != null) {
			rate += rawInput.getBytesPerSecond();
		}
		if (rawOutput != null) {
			rate += rawOutput.getBytesPerSecond();
		}
		return rate;
	}

	@Override
	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public String toString() {
		return getClass().getSimpleName() + " connection to "
				+ (peerHost == null ? "local pc" : peerHost) + ":" + peerPort;
	}

	/**
	 * Wraps an output stream to count bytes, publish transfer events, and let another thread stop
	 * further writes through interrupt().
	 */
	protected class InstrumentedOutputStream extends OutputStream {
		private ProtocolConnection_V1 owner;
		private StreamType type;
		private OutputStream output;
		private long bytesTransferred;
		private String id;
		private long startedTime;
		private Thread writer;
		private boolean interrupted;

		InstrumentedOutputStream(OutputStream output, StreamType type,
				ProtocolConnection_V1 owner) {
			this(output, type, owner, null);
		}

		InstrumentedOutputStream(OutputStream output, StreamType type,
				ProtocolConnection_V1 owner, String id) {
			this.output = output;
			this.bytesTransferred = 0;
			this.startedTime = System.currentTimeMillis();
			this.type = type;
			this.owner = owner;
			this.id = id;
			this.interrupted = false;
		}

		public void setId(String id) {
			this.id = id;
		}

		public long getBytesTransferred() {
			return bytesTransferred;
		}

		public long getBytesPerSecond() {
			long seconds = (System.currentTimeMillis() - startedTime) / 1000;
			// Within the first second the total counts as the rate
			return seconds > 0 ? bytesTransferred / seconds : bytesTransferred;
		}

		public void write(int value) throws IOException {
			synchronized (this) {
				if (interrupted) {
					return;
				}
				writer = Thread.currentThread();
			}
			output.write(value);
			writer = null;
			bytesTransferred++;
			EventService.publishEvent(DataTransmission.class, this,
					DataTransmission.Direction.TRANSMIT, 1, bytesTransferred, value);
		}

		public void close() throws IOException {
			synchronized (this) {
				writer = Thread.currentThread();
			}
			output.close();
			writer = null;
		}

		public void flush() throws IOException {
			synchronized (this) {
				if (interrupted) {
					return;
				}
				writer = Thread.currentThread();
			}
			output.flush();
			writer = null;
		}

		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			synchronized (this) {
				if (interrupted) {
					return;
				}
				writer = Thread.currentThread();
			}
			output.write(buffer, offset, length);
			writer = null;
			bytesTransferred += length;
			EventService.publishEvent(DataTransmission.class, this,
					DataTransmission.Direction.TRANSMIT, length, bytesTransferred,
					buffer, offset, length);
		}

		public void write(byte[] buffer) throws IOException {
			synchronized (this) {
				if (interrupted) {
					return;
				}
				writer = Thread.currentThread();
			}
			output.write(buffer);
			writer = null;
			bytesTransferred += buffer.length;
			EventService.publishEvent(DataTransmission.class, this,
					DataTransmission.Direction.TRANSMIT, buffer.length, bytesTransferred,
					buffer, 0, buffer.length);
		}

		/**
		 * User code must call this method to interrupt a thread blocked in a
		 * write on this stream
		 */
		public void interrupt() {
			Thread blocker = null;
			// The flag is set and the blocked thread is picked up under the lock, but that thread
			// is interrupted outside it. From now on, writes and flushes return without doing
			// anything and without counting bytes.
			synchronized (this) {
				interrupted = true;
				blocker = writer;
			}
			if (blocker != null) {
				blocker.interrupt();
			}
		}

		public String toString() {
			return type + " output stream " + output.hashCode() + " " + owner
					+ ((id == null) ? "" : (" " + id));
		}
	}

	protected enum StreamType {
		RAW {
			public String toString() {
				return "Plain";
			}
		},
		WRAPPED {
			public String toString() {
				return "Wrapped";
			}
		};
	}

	/**
	 * Many protocols send information in ASCII using new line delimited
	 * response. Use this method to perform a socket read.
	 * 
	 * @return a string containing the read line of ASCII text, trimmed
	 * @throws IOException
	 *             If an exception occurs it will be passed on to the caller
	 */
	protected String readLineFromEncodedInputStream() throws IOException {
		return encodedInput.readLine();
	}

	/**
	 * This method reads data from a stream encoded with this objects protocol
	 * and converts it into a raw format.
	 * 
	 * @param destination
	 *            - the data to fill with raw protocol data. It is assumed that
	 *            the destinantion has a length attribute indicating the maximum
	 *            amount of data to copy into it.
	 * @return - the number of bytes placed in the destination byte array
	 * @throws IOException
	 *             If an exception occurs it will be passed on to the caller
	 */
	protected abstract int decodeProtocolStreamImpl(byte[] destination)
			throws IOException;

	protected abstract int encodeProtocolStreamImpl(byte[] sourceData,
			int numberOfBytesToWrite) throws IOException;

	/**
	 * When this method is called the protocol tunnel has readied the
	 * encodedSteam object and well as having provided IP and port information.
	 * 
	 * Canonical usage:
	 * 
	 * <pre>
	 * encodedInput = socket.getInputStream();
	 * encodedOutput = socket.getOutputStream();
	 * </pre>
	 * 
	 * @return TRUE if the connection was established
	 */
	protected abstract boolean connectToPeer();

	/**
	 * Wraps an input stream to count bytes, publish transfer events, and let another thread end a
	 * pending read through interrupt().
	 */
	protected class InstrumentedInputStream extends InputStream {
		private ProtocolConnection_V1 owner;
		private StreamType type;
		private InputStream input;
		private long bytesTransferred;
		private String id;
		private long startedTime;
		private Thread reader;
		private boolean interrupted;

		InstrumentedInputStream() {

		}

		InstrumentedInputStream(InputStream input, StreamType type,
				ProtocolConnection_V1 owner) {
			this(input, type, owner, null);
		}

		InstrumentedInputStream(InputStream input, StreamType type,
				ProtocolConnection_V1 owner, String id) {
			this.input = input;
			this.bytesTransferred = 0;
			this.startedTime = System.currentTimeMillis();
			this.type = type;
			this.owner = owner;
			this.id = id;
			interrupted = false;
		}

		public long getBytesPerSecond() {
			long seconds = (System.currentTimeMillis() - startedTime) / 1000;
			// Within the first second the total counts as the rate
			return seconds > 0 ? bytesTransferred / seconds : bytesTransferred;

		}

		public void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public long getBytesTransferred() {
			return bytesTransferred;
		}

		public int read() throws IOException {
			synchronized (this) {
				if (interrupted) {
					return -1;
				}
				reader = Thread.currentThread();
			}
			int c = _read();
			reader = null;
			if (c >= 0) {
				bytesTransferred++;
			}
			EventService.publishEvent(DataTransmission.class, this,
					DataTransmission.Direction.RECEIVE, 1, bytesTransferred, c);
			return c;
		}

		/**
		 * Reads byte by byte into a 4096-byte buffer. One newline at the very start is skipped. A
		 * later newline or end of stream ends the line, which is decoded with the platform charset
		 * and trimmed, so a carriage return before the newline is dropped. The counter grows by
		 * the line's bytes, not by the newline.
		 */
		public String readLine() throws IOException {
			byte[] buffer = new byte[4 * 1024];
			String line = null;
			int offset = 0;
			boolean eraseFirstNewline = true;
			while (offset < buffer.length) {
				synchronized (this) {
					if (interrupted) {
						return null;
					}
					reader = Thread.currentThread();
				}
				int aByte = _read();
				reader = null;

				switch (aByte) {
				case -1:
					// End of stream with nothing read returns null, the same as an interrupted
					// stream.
					if (offset == 0) {
						return null;
					}
					// We've reached EOF, so return what has been read in
					line = new String(buffer, 0, offset).trim();
					bytesTransferred += offset;
					EventService.publishEvent(DataTransmission.class, this,
							DataTransmission.Direction.RECEIVE, 1, bytesTransferred, line);
					return line;
				case (byte) '\n':
					if (offset == 0 && eraseFirstNewline) {
						// Erase the first new line
						eraseFirstNewline = false;
						continue;
					}
					line = new String(buffer, 0, offset).trim();
					bytesTransferred += offset;
					EventService.publishEvent(DataTransmission.class, this,
							DataTransmission.Direction.RECEIVE, 1, bytesTransferred, line);
					return line;
				default:
					buffer[offset++] = (byte) aByte;
					break;
				}
			}
			// A full buffer without a newline is reported, then returned whole and untrimmed. The
			// rest of that line stays in the stream.
			EventService.publishEvent(UnexpectedPacketLengthReceived.class, this,
					4096, buffer);
			return new String(buffer);
		}

		public int available() throws IOException {
			return input.available();
		}

		/**
		 * Closes the wrapped input stream.
		 */
		public void close() throws IOException {
			synchronized (this) {
				reader = Thread.currentThread();
			}
			input.close();
			reader = null;
		}

		public synchronized void mark(int readlimit) {
			input.mark(readlimit);
		}

		public boolean markSupported() {
			return input.markSupported();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			synchronized (this) {
				if (interrupted) {
					return -1;
				}
				reader = Thread.currentThread();
			}
			int count = _read(b, off, len);
			reader = null;
			if (count >= 0) {
				bytesTransferred += count;
				EventService.publishEvent(DataTransmission.class, this,
						DataTransmission.Direction.RECEIVE, count, bytesTransferred, b, off, len);
			} else {
				EventService.publishEvent(DataTransmission.class, this,
						DataTransmission.Direction.RECEIVE, count, bytesTransferred);
			}
			return count;
		}

		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		public synchronized void reset() throws IOException {
			input.reset();
		}

		public long skip(long n) throws IOException {
			return input.skip(n);
		}

		/**
		 * User code must call this method to interrupt a thread blocked in a
		 * read on this stream
		 */
		public void interrupt() {
			Thread blocker = null;
			// From now on, reads return -1 and readLine() returns null. A thread already waiting
			// is released when terminate() closes the stream.
			synchronized (this) {
				interrupted = true;
				blocker = reader;
			}
			if (blocker != null) {
				blocker.interrupt();
			}
		}

		public boolean isInterrupted() {
			return interrupted;
		}

		protected int _read() throws IOException {
			// Blocks in read() so that end of stream is returned as -1. A thread already waiting
			// is released when terminate() closes the stream after interrupt() sets the flag.
			if (isInterrupted()) {
				return -1;
			}
			return input.read();
		}

		protected int _read(byte[] b, int off, int len) throws IOException {
			if (isInterrupted()) {
				return -1;
			}
			// Asks for no more than is already buffered, so the underlying read should not block.
			// With 10 bytes available and len 65535 it reads at most 10. With none it blocks, so end
			// of stream is returned as -1.
			int available = input.available();
			return input.read(b, off, (available > 0) ? Math.min(available, len) : len);
		}

		public String toString() {
			return type + " input stream " + input + " " + owner
					+ ((id == null) ? "" : (" " + id));
		}
	};
}
