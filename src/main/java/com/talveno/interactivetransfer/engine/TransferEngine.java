package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.TransferListener.CompletionStatus;
import com.talveno.interactivetransfer.engine.TransferListener.ConnectionStatus;
import com.talveno.interactivetransfer.engine.exceptions.LogfileConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.MaximumRetriesExceededException;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Runs one transfer of a list of files on its own thread and reports it to its listeners.
 * <p>
 * {@link #setProperties(Properties)} reads these keys, each prefixed with
 * {@code com.talveno.interactivetransfer.engine.}:
 * <ul>
 * <li>{@code url}: the target; its scheme picks the transport. http and https receive through
 * {@link HTTPStream}, files being taken relative to the URL's path; mxtcp sends through
 * {@link MxTcpStream} to a transfer agent. Other schemes (mxwan among them) end the transfer with
 * FAILURE.</li>
 * <li>{@code mode}: {@code receive} (the default) or {@code send}, see {@link TransferMode}.</li>
 * <li>{@code files}: the files, one per line; when sending, local files or folders.</li>
 * <li>{@code destination_dir}: the local directory received files are placed in.</li>
 * <li>{@code user}, {@code password}: the account on the target, for the transports that log in
 * (HTTP sends none).</li>
 * <li>{@code logging}: level of the local log file, see {@link #setLogging(String)}.</li>
 * <li>{@code restarts}: how often a failed attempt is tried again (default 3); one more failure
 * ends the transfer as CANCELLED with a {@link MaximumRetriesExceededException} in the error
 * list.</li>
 * </ul>
 * Listeners get the connection status, preTransfer once, per file fileHeader and preFile, then
 * filePosition and fileProgress, then postFile or skipFile, every warning and error through
 * exception, and exactly one postTransfer.
 */
public class TransferEngine {

	public static final String PREFIX = "com.talveno.interactivetransfer.engine.";

	private static final AtomicInteger instances = new AtomicInteger();

	/** Lets the target URL have a scheme that no transport here can open. */
	private static final URLStreamHandler NO_CONNECTION = new URLStreamHandler() {
		protected URLConnection openConnection(URL u) throws IOException {
			throw new IOException("No connection for scheme " + u.getProtocol());
		}
	};

	private final String logInstance = "." + instances.incrementAndGet();
	private final Logger logger = Logger.getLogger(getClass().getPackage().getName() + logInstance);
	private FileHandler logHandler;
	private File logFile;

	private final List<TransferEventListener> listeners = new CopyOnWriteArrayList<TransferEventListener>();
	private final Queue<Exception> warnings = new ConcurrentLinkedQueue<Exception>();
	private final Queue<Exception> errors = new ConcurrentLinkedQueue<Exception>();
	private final Map<String,Long> sizes = new ConcurrentHashMap<String,Long>();
	private final Set<String> filesDone = ConcurrentHashMap.<String>newKeySet();
	private final AtomicLong bytesTransferred = new AtomicLong();
	private final AtomicLong bytesSkipped = new AtomicLong();

	private TransferInstance instance;
	private TransferMode mode = TransferMode.RECEIVE;
	private List<String> files = new ArrayList<String>();
	private String destination;
	protected String user;
	protected String password;
	private int restarts = 3;
	private int restartCount;
	/** milliseconds waited before a restart */
	long restartInterval = 5000;

	private TransportProtocol transport;
	private volatile String sandbox;
	private volatile boolean active, cancelled, aborted;
	private boolean preTransferDone;
	private volatile long startTime, endTime;

	/**
	 * Reads the keys named in the class description; keys left out keep their values.
	 */
	public void setProperties(Properties properties) throws TransferException {
		String url = properties.getProperty(PREFIX + "url");
		if (url != null)
			try {
				instance = new TransferInstance(new URL(url));
			}
			catch (MalformedURLException unknownScheme) {
				try {
					instance = new TransferInstance(new URL(null, url, NO_CONNECTION));
				}
				catch (MalformedURLException e) {
					throw new TransferException("Bad target URL: " + url, e);
				}
			}
		String value = properties.getProperty(PREFIX + "mode");
		if (value != null)
			try {
				mode = TransferMode.valueOf(value.trim().toUpperCase());
			}
			catch (IllegalArgumentException e) {
				throw new TransferException("Bad transfer mode: " + value, e);
			}
		value = properties.getProperty(PREFIX + "files");
		if (value != null) {
			files = new ArrayList<String>();
			for (String line : value.split("\r?\n"))
				if (line.trim().length() > 0)
					files.add(line.trim());
		}
		destination = properties.getProperty(PREFIX + "destination_dir", destination);
		user = properties.getProperty(PREFIX + "user", user);
		password = properties.getProperty(PREFIX + "password", password);
		value = properties.getProperty(PREFIX + "restarts");
		if (value != null)
			try {
				restarts = Integer.parseInt(value.trim());
			}
			catch (NumberFormatException e) {
				throw new TransferException("Bad number of restarts: " + value, e);
			}
		value = properties.getProperty(PREFIX + "logging");
		if (value != null)
			setLogging(value);
	}

	/**
	 * Sets the level of the local log file, creating the file on the first call. Takes log4j
	 * level names (trace, debug, info, warn, error, fatal, off, all) or java.util.logging ones.
	 */
	public void setLogging(String level) throws LogfileConfigurationException {
		Level parsed;
		String name = level.trim().toUpperCase();
		if (name.equals("TRACE"))
			parsed = Level.FINEST;
		else if (name.equals("DEBUG"))
			parsed = Level.FINE;
		else if (name.equals("WARN"))
			parsed = Level.WARNING;
		else if (name.equals("ERROR") || name.equals("FATAL"))
			parsed = Level.SEVERE;
		else
			try {
				parsed = Level.parse(name);
			}
			catch (IllegalArgumentException e) {
				throw new LogfileConfigurationException("Unknown logging level: " + level, e);
			}
		synchronized (this) {
			if (logHandler == null)
				try {
					logFile = File.createTempFile("transfer-engine", ".log");
					logHandler = new FileHandler(logFile.getPath().replace("%", "%%"));
					logHandler.setFormatter(new SimpleFormatter());
					logger.addHandler(logHandler);
					logger.setUseParentHandlers(false);
				}
				catch (IOException e) {
					throw new LogfileConfigurationException("Cannot create the local log file", e);
				}
		}
		logger.setLevel(parsed);
	}

	public void addTransferListener(TransferEventListener listener) {
		listeners.add(listener);
	}

	public void removeTransferListener(TransferEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Starts the transfer on its own thread and returns at once.
	 */
	public synchronized void startTransfer() throws TransferException {
		if (active || startTime != 0)
			throw new TransferException("The transfer has already been started");
		if (instance == null)
			throw new TransferException("No target URL: " + PREFIX + "url");
		active = true;
		startTime = System.currentTimeMillis();
		new Thread(this::run, "transfer engine" + logInstance).start();
	}

	/**
	 * Stops a running transfer; it ends with CANCELLED. Returns at once; does nothing once the
	 * transfer has ended.
	 */
	public void cancelTransfer() {
		synchronized (this) {
			if (!active || cancelled || endTime != 0)
				return;
			cancelled = true;
			notifyAll();
		}
		logger.info("Transfer cancelled");
		stopTransport();
	}

	/**
	 * Cancels a running transfer, drops the listeners and closes the local log file.
	 */
	public void release() {
		cancelTransfer();
		listeners.clear();
		synchronized (this) {
			if (logHandler != null) {
				logger.removeHandler(logHandler);
				logHandler.close();
				logHandler = null;
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	private void run() {
		CompletionStatus status = CompletionStatus.FAILURE;
		logger.info("Transfer of " + files.size() + " files " + (mode == TransferMode.SEND ? "to " : "from ") + instance.getUrl());
		try {
			status = transferFiles();
		}
		catch (RuntimeException e) {
			addError(new TransferException("Transfer failed: " + e, e));
		}
		finally {
			endTime = System.currentTimeMillis();
			logger.info("Transfer ended: " + status + ", " + bytesTransferred + " bytes transferred, " + bytesSkipped + " skipped");
			for (TransferEventListener listener : listeners)
				listener.connectionStatusChange(ConnectionStatus.DISCONNECTED);
			for (TransferEventListener listener : listeners)
				listener.postTransfer(status);
			active = false;
		}
	}

	private CompletionStatus transferFiles() {
		TransportProtocol protocol;
		String scheme = instance.getUrl().getProtocol().toLowerCase();
		try {
			if (scheme.equals("mxtcp"))
				protocol = new MxTcpStream(this, instance);
			else if (scheme.equals("http") || scheme.equals("https"))
				protocol = new HTTPStream(this, instance);
			else
				throw new TransferException("No transport for URL scheme '" + scheme + "' in " +
						(mode == TransferMode.SEND ? "send" : "receive") + " mode: " + instance.getUrl());
		}
		catch (Exception e) {
			addError(e instanceof TransferException ? e : new TransferException(e.getMessage(), e));
			return CompletionStatus.FAILURE;
		}
		synchronized (this) {
			transport = protocol;
		}
		while (!cancelled && !aborted)
			try {
				for (TransferEventListener listener : listeners)
					listener.connectionStatusChange(ConnectionStatus.CONNECTING);
				protocol.attemptConnection();
				for (TransferEventListener listener : listeners)
					listener.connectionStatusChange(ConnectionStatus.CONNECTED);
				protocol.transfer();
				protocol.close();
				break;
			}
			catch (Exception e) {
				if (cancelled || aborted)
					break;
				addWarning(e);
				try {
					restart(e);
				}
				catch (MaximumRetriesExceededException gaveUp) {
					break;
				}
			}
		if (cancelled || aborted)
			return CompletionStatus.CANCELLED;
		if (!errors.isEmpty() || filesDone.size() < files.size())
			return CompletionStatus.FAILURE;
		return warnings.isEmpty() ? CompletionStatus.SUCCESSFUL : CompletionStatus.WARNING;
	}

	/**
	 * Counts a restart after a failed attempt and waits restartInterval before it is made.
	 * Once the restarts are used up it stops the transfer and throws.
	 */
	synchronized void restart(Exception cause) throws MaximumRetriesExceededException {
		if (++restartCount > restarts) {
			MaximumRetriesExceededException e = new MaximumRetriesExceededException(
					"Transfer failed after " + restarts + " restarts: " + cause.getMessage(), cause);
			if (!aborted) {
				aborted = true;
				addError(e);
				stopTransport();
			}
			throw e;
		}
		logger.info("Restart " + restartCount + " of " + restarts + " after: " + cause);
		try {
			if (!cancelled)
				wait(restartInterval);
		}
		catch (InterruptedException discard) {
		}
	}

	/** The transport joins its streams when shut down, so that runs on a thread of its own. */
	private synchronized void stopTransport() {
		if (transport != null)
			new Thread(transport::shutdown, "transfer engine shutdown" + logInstance).start();
	}

	/** Called by the transport before it opens its streams. */
	public void preStreams() {
		logger.fine("Opening streams to " + instance.getUrl());
	}

	/** Called by the transport once it is ready to move files; listeners hear of it once. */
	public void preTransfer() {
		if (cancelled || aborted)
			stopTransport();
		if (preTransferDone)
			return;
		preTransferDone = true;
		for (TransferEventListener listener : listeners)
			listener.preTransfer();
	}

	public void fileHeader(FileTransfer file) {
		logger.fine("File header: " + file);
		sizes.put(file.getFileString(), file.getSize());
		for (TransferEventListener listener : listeners) {
			listener.fileHeader(file);
			listener.preFile(file);
		}
	}

	/** The file resumes at position; bytes before it not yet counted count as skipped. */
	public void filePosition(FileTransfer file, long position) {
		logger.fine("Resuming at " + position + ": " + file);
		if (position > file.position) {
			bytesSkipped.addAndGet(position - file.position);
			file.position = position;
		}
		for (TransferEventListener listener : listeners)
			listener.filePosition(file, position);
	}

	public void fileProgress(FileTransfer file, long increment) {
		file.position += increment;
		bytesTransferred.addAndGet(increment);
		for (TransferEventListener listener : listeners)
			listener.fileProgress(file, increment);
	}

	/** Bandwidth is not limited: no property sets a limit. */
	public void throttle(int bytes) {
	}

	public void postFile(FileTransfer file) {
		logger.fine("Done: " + file);
		filesDone.add(file.getFileString());
		for (TransferEventListener listener : listeners)
			listener.postFile(file);
	}

	/** A file skipped because the destination holds it counts as done, its bytes as skipped. */
	public void skipFile(FileTransfer file) {
		logger.fine("Skipped: " + file + (file.getError() != null ? ": " + file.getError() : ""));
		if (file.isSkipped() && file.getError() == null) {
			bytesSkipped.addAndGet(Math.max(0, file.getSize() - file.position));
			file.position = file.getSize();
			filesDone.add(file.getFileString());
		}
		for (TransferEventListener listener : listeners)
			listener.skipFile(file);
	}

	/**
	 * Records a warning; one that is not a TransferWarning is wrapped in one. An exception already
	 * recorded as an error is left out.
	 */
	public void addWarning(Exception e) {
		if (errors.contains(e))
			return;
		Exception warning = e instanceof TransferWarning ? e : new TransferWarning(e.toString(), e);
		logger.log(Level.WARNING, warning.getMessage(), e);
		warnings.add(warning);
		for (TransferEventListener listener : listeners)
			listener.exception(warning);
	}

	public void addError(Exception e) {
		logger.log(Level.SEVERE, e.getMessage(), e);
		errors.add(e);
		for (TransferEventListener listener : listeners)
			listener.exception(e);
	}

	public Queue<Exception> getWarningList() {
		return warnings;
	}

	public Queue<Exception> getErrorList() {
		return errors;
	}

	/** Sum of the sizes of the files whose headers have been seen. */
	public long getTotalBytesToTransfer() {
		long total = 0;
		for (long size : sizes.values())
			total += size;
		return total;
	}

	public long getBytesTransferred() {
		return bytesTransferred.get();
	}

	public long getBytesSkipped() {
		return bytesSkipped.get();
	}

	/** Bytes per second transferred since the start, up to the end once the transfer is over. */
	public long getTransferRate() {
		long elapsed = (active ? System.currentTimeMillis() : endTime) - startTime;
		return startTime == 0 || elapsed <= 0 ? 0 : bytesTransferred.get() * 1000 / elapsed;
	}

	public String getLocalLogfile() {
		return logFile == null ? null : logFile.getPath();
	}

	public TransferInstance getTransferInstance() {
		return instance;
	}

	/** The target directory on the remote side: the one the agent named, else the path of the target URL. */
	public String getSandbox() {
		return sandbox != null ? sandbox : instance == null ? null : instance.getUrl().getPath();
	}

	void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	public TransferMode getMode() {
		return mode;
	}

	public List<String> getFiles() {
		return files;
	}

	public String getDestination() {
		return destination;
	}

	public int getNumberOfStreams() {
		return 1;
	}

	/** HTTPS through the Java 1.6 authentication bug is not allowed, so such files are retried. */
	public boolean getJava16HttpsAllow() {
		return false;
	}

	/** Tells this engine's loggers apart: their names are the package, this, then the class. */
	public String getLogInstance() {
		return logInstance;
	}
}
