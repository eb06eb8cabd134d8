package com.talveno.interactivetransfer.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talveno.interactivetransfer.engine.TransferListener.CompletionStatus;
import com.talveno.interactivetransfer.engine.exceptions.MaximumRetriesExceededException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferEngineTest {

	private static final long MODIFIED = 1500000000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File served, dest;
	private ServerSocket server;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
	/** "path start" of every request the server answered */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<TransferEngine> engines = new ArrayList<TransferEngine>();
	private final Recorder recorder = new Recorder();

	/** HTTP/1.1 file server on loopback: Range, Last-Modified, one thread per connection. */
	@Before
	public void startServer() throws IOException {
		served = folder.newFolder("served");
		dest = new File(folder.getRoot(), "dest");
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					connections.add(s);
					Thread t = new Thread(() -> serve(s));
					t.setDaemon(true);
					t.start();
				}
			}
			catch (IOException closed) {
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@After
	public void stopServer() throws IOException {
		server.close();
		for (Socket s : connections)
			s.close();
		for (TransferEngine e : engines) {
			e.release();
			if (e.getLocalLogfile() != null)
				new File(e.getLocalLogfile()).delete();
		}
	}

	private void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String path = new URI(in.readLine().split(" ")[1]).getPath();
			long start = 0;
			for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
				if (h.toLowerCase().startsWith("range: bytes="))
					start = Long.parseLong(h.substring(13, h.indexOf('-')));
			requests.add(path + " " + start);
			OutputStream out = s.getOutputStream();
			File f = new File(served, path);
			if (!f.isFile()) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			byte[] data = Files.readAllBytes(f.toPath());
			String head = (start > 0 ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" +
					(data.length - 1) + "/" + data.length + "\r\n" : "HTTP/1.1 200 OK\r\n") +
					"Content-Length: " + (data.length - start) + "\r\nLast-Modified: " +
					DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneOffset.UTC)) +
					"\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes("ISO-8859-1"));
			for (int i = (int)start; i < data.length; i += 16384) {
				out.write(data, i, Math.min(16384, data.length - i));
				if (f.getName().startsWith("slow"))
					Thread.sleep(20);
			}
			out.flush();
			s.close();
		}
		catch (Exception dropped) {
		}
	}

	private File serve(String path, byte[] content) throws IOException {
		File f = new File(served, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		f.setLastModified(MODIFIED);
		return f;
	}

	private TransferEngine engine(String url, String files) throws Exception {
		Properties p = new Properties();
		p.setProperty(TransferEngine.PREFIX + "url", url);
		p.setProperty(TransferEngine.PREFIX + "files", files);
		p.setProperty(TransferEngine.PREFIX + "destination_dir", dest.getPath());
		p.setProperty(TransferEngine.PREFIX + "logging", "debug");
		p.setProperty(TransferEngine.PREFIX + "restarts", "2");
		TransferEngine engine = new TransferEngine();
		engines.add(engine);
		engine.setProperties(p);
		engine.restartInterval = 10;
		engine.addTransferListener(recorder);
		return engine;
	}

	private String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/files/";
	}

	private CompletionStatus run(TransferEngine engine) throws Exception {
		engine.startTransfer();
		assertTrue("transfer ended", recorder.done.await(20, TimeUnit.SECONDS));
		return recorder.status;
	}

	@Test
	public void downloadsFilesFromSubfoldersAndEmptyOnes() throws Exception {
		serve("files/a.txt", "hello".getBytes());
		serve("files/sub/b.txt", "bee".getBytes());
		serve("files/empty.txt", new byte[0]);
		TransferEngine engine = engine(url(), "a.txt\nsub/b.txt\nempty.txt\n");

		assertEquals(CompletionStatus.SUCCESSFUL, run(engine));
		assertEquals("hello", new String(Files.readAllBytes(new File(dest, "a.txt").toPath())));
		assertEquals("bee", new String(Files.readAllBytes(new File(dest, "b.txt").toPath())));
		assertEquals(0, new File(dest, "empty.txt").length());
		assertEquals(MODIFIED, new File(dest, "a.txt").lastModified());
		assertTrue(requests.contains("/files/sub/b.txt 0"));
		assertEquals(8, engine.getTotalBytesToTransfer());
		assertEquals(8, engine.getBytesTransferred());
		assertEquals(Collections.nCopies(3, "postFile"), recorder.named("postFile"));
		assertEquals(1, recorder.named("preTransfer").size());
		assertTrue(recorder.events.contains("connection CONNECTED"));
		assertTrue(new File(engine.getLocalLogfile()).length() > 0);

		// a second run finds the files in place and skips them
		recorder.reset();
		TransferEngine again = engine(url(), "a.txt\nsub/b.txt\nempty.txt");
		assertEquals(CompletionStatus.SUCCESSFUL, run(again));
		assertEquals(3, recorder.named("skipFile").size());
		assertEquals(8, again.getBytesSkipped());
		assertEquals(0, again.getBytesTransferred());
	}

	@Test
	public void resumesFromCheckpoint() throws Exception {
		byte[] content = new byte[3000];
		new Random(1).nextBytes(content);
		serve("files/big.bin", content);
		dest.mkdirs();
		Files.write(new File(dest, "#work_file#big.bin").toPath(), java.util.Arrays.copyOf(content, 1000));
		Files.write(new File(dest, "#chkpt_file#big.bin").toPath(), "1000\n3000\n".getBytes());
		TransferEngine engine = engine(url(), "big.bin");

		assertEquals(CompletionStatus.SUCCESSFUL, run(engine));
		assertArrayEquals(content, Files.readAllBytes(new File(dest, "big.bin").toPath()));
		assertEquals(Collections.singletonList("/files/big.bin 1000"), requests);
		assertEquals(1000, engine.getBytesSkipped());
		assertEquals(2000, engine.getBytesTransferred());
		assertFalse(new File(dest, "#chkpt_file#big.bin").exists());
	}

	@Test
	public void missingFileFails() throws Exception {
		serve("files/a.txt", "hello".getBytes());
		TransferEngine engine = engine(url(), "a.txt\nmissing.txt");

		assertEquals(CompletionStatus.FAILURE, run(engine));
		assertTrue(new File(dest, "a.txt").exists());
		assertEquals(1, engine.getWarningList().size());
		assertEquals(1, recorder.named("exception").size());
	}

	@Test
	public void nameWithASpaceIsAskedForByItsPath() throws Exception {
		serve("files/a b.txt", "spaced".getBytes());

		assertEquals(CompletionStatus.SUCCESSFUL, run(engine(url(), "a b.txt")));
		assertEquals("spaced", new String(Files.readAllBytes(new File(dest, "a b.txt").toPath())));
	}

	@Test
	public void cancelEndsCancelled() throws Exception {
		serve("files/slow.bin", new byte[2000000]);
		TransferEngine engine = engine(url(), "slow.bin");
		recorder.onProgress = engine::cancelTransfer;

		assertEquals(CompletionStatus.CANCELLED, run(engine));
		assertFalse(new File(dest, "slow.bin").exists());
		assertTrue(engine.getBytesTransferred() < 2000000);
	}

	@Test
	public void restartsRunOut() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		TransferEngine engine = engine("http://127.0.0.1:" + closed.getLocalPort() + "/files/", "a.txt");

		assertEquals(CompletionStatus.CANCELLED, run(engine));
		assertEquals(1, engine.getErrorList().size());
		assertTrue(engine.getErrorList().peek() instanceof MaximumRetriesExceededException);
		// each failed connection is a warning; two restarts follow, the third failure gives up
		assertEquals(3, engine.getWarningList().size());
	}

	@Test
	public void otherSchemesFail() throws Exception {
		TransferEngine engine = engine("mxwan://127.0.0.1:1/files/", "a.txt");

		assertEquals(CompletionStatus.FAILURE, run(engine));
		assertTrue(engine.getErrorList().peek().getMessage().contains("mxwan"));
	}

	private static class Recorder implements TransferEventListener {
		final List<String> events = new CopyOnWriteArrayList<String>();
		volatile CountDownLatch done = new CountDownLatch(1);
		volatile CompletionStatus status;
		volatile Runnable onProgress;

		void reset() {
			events.clear();
			done = new CountDownLatch(1);
		}

		List<String> named(String name) {
			List<String> found = new ArrayList<String>();
			for (String e : events)
				if (e.equals(name))
					found.add(e);
			return found;
		}

		public void connectionStatusChange(ConnectionStatus s) { events.add("connection " + s); }
		public void preTransfer() { events.add("preTransfer"); }
		public void fileHeader(FileTransfer file) { events.add("fileHeader"); }
		public void preFile(FileTransfer file) { events.add("preFile"); }
		public void filePosition(FileTransfer file, long position) { events.add("filePosition"); }
		public void fileProgress(FileTransfer file, long increment) {
			if (onProgress != null)
				onProgress.run();
		}
		public void postFile(FileTransfer file) { events.add("postFile"); }
		public void skipFile(FileTransfer file) { events.add("skipFile"); }
		public void exception(Exception e) { events.add("exception"); }
		public void statusUpdate(StatusEvent s) { }
		public void connectionStatusComponentQueued(ComponentQueuedStatusEvent s) { }
		public void connectionStatusSetBandwidth(TransferBandwidthStatusEvent s) { }
		public void postTransfer(CompletionStatus s) {
			events.add("postTransfer");
			status = s;
			done.countDown();
		}
	}
}
