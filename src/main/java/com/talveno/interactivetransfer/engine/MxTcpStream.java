package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.InvalidAuthenticationException;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Send-only transport over one TCP connection to a transfer agent (URL mxtcp://host:port/path).
 * Lines are UTF-8 ending in \n. The client sends "USER name" and "PASS password" when the engine
 * has them, then "SANDBOX path" (the URL path, or on a restart the sandbox already named); the agent
 * answers "OK sandbox" naming the folder the files go to, "DENIED why" or "ERR why". Per file
 * "FILE size modified-millis relative/path" and the raw bytes, per folder "DIR relative/path"; each
 * is answered "OK" or "ERR why". "BYE" ends. A listed folder is sent with its contents under its
 * own name. A refused login, a refused file and a missing local file are errors, not retried.
 */
public class MxTcpStream implements TransportProtocol {

	private final TransferEngine engine;
	private final TransferInstance instance;
	private final Logger logger;
	/** relative paths already on the agent; kept over restarts */
	private final Set<String> sent = new HashSet<String>();
	private volatile Socket socket;
	private volatile boolean running;

	public MxTcpStream(TransferEngine engine, TransferInstance instance) throws Exception {
		this.engine = engine;
		this.instance = instance;
		this.logger = Logger.getLogger(getClass().getPackage().getName() + engine.getLogInstance() + "." +
				getClass().getSimpleName());
		if (engine.getMode() != TransferMode.SEND)
			throw new TransferException("Receiving of files not supported using mxtcp");
		if (instance.getUrl().getPort() < 0)
			throw new TransferException("No port in target URL: " + instance.getUrl());
	}

	public void attemptConnection() throws Exception {
		close();
		Socket s = new Socket();
		s.connect(new InetSocketAddress(instance.getUrl().getHost(), instance.getUrl().getPort()), 10000);
		socket = s;
	}

	public void transfer() throws IOException {
		Socket s = socket;
		if (s == null)
			throw new IOException("Not connected to " + instance.getUrl());
		running = true;
		engine.preStreams();
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = new BufferedOutputStream(s.getOutputStream());
		if (engine.user != null)
			send(out, "USER " + engine.user);
		if (engine.password != null)
			send(out, "PASS " + engine.password);
		send(out, "SANDBOX " + engine.getSandbox());
		String reply = readLine(in);
		if (!reply.startsWith("OK ")) {
			String why = "Transfer agent " + instance.getUrl().getHost() + " refused: " + reply;
			engine.addError(reply.startsWith("DENIED") ? new InvalidAuthenticationException(why) : new TransferException(why));
			return;
		}
		engine.setSandbox(reply.substring(3));
		logger.fine("Sandbox: " + engine.getSandbox());
		engine.preTransfer();

		int number = 1;
		byte[] buffer = new byte[65536];
		for (String name : engine.getFiles()) {
			File top = new File(name);
			if (!top.exists()) {
				if (sent.add(name))
					engine.addError(new TransferException("Cannot send file: " + name + " does not exist"));
				continue;
			}
			List<File> walk = new ArrayList<File>();
			walk(top, walk);
			for (File f : walk) {
				String rel = top.getName() + f.getPath().substring(top.getPath().length()).replace('\\', '/');
				if (!running)
					return;
				if (sent.contains(rel))
					continue;
				if (f.isDirectory()) {
					send(out, "DIR " + rel);
					if (!agentOk(in, rel))
						continue;
					sent.add(rel);
					continue;
				}
				FileTransfer ft = new FileTransfer(engine, number++, f.getPath(), 0, f.length(), f.lastModified(), false, rel, false);
				engine.fileHeader(ft);
				send(out, "FILE " + ft.getSize() + " " + ft.getLastModifiedAt() + " " + rel);
				long left = ft.getSize();
				try (InputStream file = new FileInputStream(f)) {
					for (int n; left > 0 && (n = file.read(buffer, 0, (int)Math.min(buffer.length, left))) > 0; left -= n) {
						out.write(buffer, 0, n);
						engine.fileProgress(ft, n);
					}
				}
				if (left > 0)
					throw new IOException("File shrank while being sent: " + f);
				out.flush();
				if (agentOk(in, rel)) {
					sent.add(rel);
					ft.setTransferred();
					engine.postFile(ft);
				}
			}
		}
		send(out, "BYE");
	}

	/** The folder or file, then its contents in name order, folders before what they hold. */
	private static void walk(File f, List<File> into) {
		into.add(f);
		File[] children = f.listFiles();
		if (children == null)
			return;
		Arrays.sort(children);
		for (File child : children)
			walk(child, into);
	}

	private boolean agentOk(InputStream in, String rel) throws IOException {
		String reply = readLine(in);
		if (reply.equals("OK"))
			return true;
		engine.addError(new TransferException("Transfer agent did not take " + rel + ": " + reply));
		return false;
	}

	private static void send(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("Transfer agent closed the connection");
			line.write(c);
		}
		return line.toString("UTF-8");
	}

	public void close() throws IOException {
		Socket s = socket;
		socket = null;
		if (s != null)
			s.close();
	}

	public void shutdown() {
		running = false;
		try {
			close();
		}
		catch (IOException discard) {
		}
	}

	public String toString() {
		return "mxtcp://" + instance.getUrl().getHost();
	}
}
