package com.talveno.interactivetransfer.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talveno.interactivetransfer.engine.TransferListener.CompletionStatus;
import com.talveno.interactivetransfer.engine.TransferListener.ConnectionStatus;
import com.talveno.interactivetransfer.engine.exceptions.InvalidAuthenticationException;

import java.io.File;
import java.nio.file.Files;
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

import standin.agent.TransferAgent;

public class MxTcpTransportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File root, pkg;
	private TransferAgent agent;
	private TransferEngine engine;
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile CompletionStatus status;
	private final List<String> sentFiles = new CopyOnWriteArrayList<String>();

	@Before
	public void startAgent() throws Exception {
		root = folder.newFolder("agent");
		agent = new TransferAgent(root, 0, "alice", "secret");
		pkg = folder.newFolder("upload", "pkg");
	}

	@After
	public void stopAgent() throws Exception {
		agent.close();
		if (engine != null) {
			engine.release();
			new File(engine.getLocalLogfile()).delete();
		}
	}

	private TransferEngine engine(String url, String password, String files) throws Exception {
		Properties p = new Properties();
		p.setProperty(TransferEngine.PREFIX + "url", url);
		p.setProperty(TransferEngine.PREFIX + "mode", "send");
		p.setProperty(TransferEngine.PREFIX + "files", files);
		p.setProperty(TransferEngine.PREFIX + "user", "alice");
		p.setProperty(TransferEngine.PREFIX + "password", password);
		p.setProperty(TransferEngine.PREFIX + "logging", "debug");
		p.setProperty(TransferEngine.PREFIX + "restarts", "1");
		engine = new TransferEngine();
		engine.setProperties(p);
		engine.restartInterval = 10;
		engine.addTransferListener(new TransferEventListener() {
			public void postFile(FileTransfer file) { sentFiles.add(file.getFileString()); }
			public void postTransfer(CompletionStatus s) { status = s; done.countDown(); }
			public void connectionStatusChange(ConnectionStatus s) { }
			public void preTransfer() { }
			public void fileHeader(FileTransfer file) { }
			public void preFile(FileTransfer file) { }
			public void filePosition(FileTransfer file, long position) { }
			public void fileProgress(FileTransfer file, long increment) { }
			public void skipFile(FileTransfer file) { }
			public void exception(Exception e) { }
			public void statusUpdate(StatusEvent s) { }
			public void connectionStatusComponentQueued(ComponentQueuedStatusEvent s) { }
			public void connectionStatusSetBandwidth(TransferBandwidthStatusEvent s) { }
		});
		engine.startTransfer();
		assertTrue("transfer ended", done.await(20, TimeUnit.SECONDS));
		return engine;
	}

	private String url() {
		return "mxtcp://127.0.0.1:" + agent.getPort() + "/";
	}

	@Test
	public void uploadsFolderIntoNamedSandbox() throws Exception {
		byte[] big = new byte[200000];
		new Random(1).nextBytes(big);
		Files.write(new File(pkg, "a.txt").toPath(), "hello".getBytes());
		new File(pkg, "sub/deeper").mkdirs();
		new File(pkg, "empty").mkdirs();
		Files.write(new File(pkg, "sub/deeper/big.bin").toPath(), big);
		new File(pkg, "a.txt").setLastModified(1500000000000L);
		TransferEngine engine = engine(url(), "secret", pkg.getPath().replace('\\', '/'));

		assertEquals(CompletionStatus.SUCCESSFUL, status);
		File sandbox = new File(root, engine.getSandbox());
		assertFalse(engine.getSandbox().equals("/"));
		assertEquals("hello", new String(Files.readAllBytes(new File(sandbox, "pkg/a.txt").toPath())));
		assertEquals(1500000000000L, new File(sandbox, "pkg/a.txt").lastModified());
		assertArrayEquals(big, Files.readAllBytes(new File(sandbox, "pkg/sub/deeper/big.bin").toPath()));
		assertTrue(new File(sandbox, "pkg/empty").isDirectory());
		assertEquals(2, sentFiles.size());
		assertTrue(sentFiles.contains("pkg/sub/deeper/big.bin"));
		assertEquals(200005, engine.getBytesTransferred());
	}

	@Test
	public void refusedLoginFailsWithoutRestarts() throws Exception {
		Files.write(new File(pkg, "a.txt").toPath(), "hello".getBytes());
		TransferEngine engine = engine(url(), "wrong", new File(pkg, "a.txt").getPath());

		assertEquals(CompletionStatus.FAILURE, status);
		assertTrue(engine.getErrorList().peek() instanceof InvalidAuthenticationException);
		assertTrue(engine.getWarningList().isEmpty());
		assertEquals(0, root.list().length);
	}

	@Test
	public void missingLocalFileFailsTheUpload() throws Exception {
		new File(pkg, "sub").mkdirs();
		Files.write(new File(pkg, "sub/a.txt").toPath(), "a".getBytes());
		Files.write(new File(pkg, "sub/b.txt").toPath(), "b".getBytes());
		TransferEngine engine = engine(url(), "secret", pkg.getPath() + "/sub\n" + pkg.getPath() + "/gone.txt");

		assertEquals(CompletionStatus.FAILURE, status);
		assertEquals(2, sentFiles.size());
		assertTrue(engine.getErrorList().peek().getMessage().contains("gone.txt"));
	}

	@Test
	public void mxwanUploadFailsCleanly() throws Exception {
		Files.write(new File(pkg, "a.txt").toPath(), "hello".getBytes());
		TransferEngine engine = engine("mxwan://127.0.0.1:" + agent.getPort() + "/", "secret", new File(pkg, "a.txt").getPath());

		assertEquals(CompletionStatus.FAILURE, status);
		assertTrue(engine.getErrorList().peek().getMessage().contains("mxwan"));
		assertEquals(0, root.list().length);
	}
}
