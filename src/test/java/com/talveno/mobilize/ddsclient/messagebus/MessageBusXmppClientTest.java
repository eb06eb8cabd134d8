package com.talveno.mobilize.ddsclient.messagebus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talveno.mobilize.ddsclient.StandInEnv;
import com.talveno.mobilize.ddsclient.core.DdsMessageClientFactory;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.controlservice.BrokerPort;

/**
 * The bus client against Debian's prosody (started here from src/test/resources/messagebus, skipped
 * when prosody is not installed), reached through the stand-in control service's service_connect
 * event. A second client, "peer", plays the agents on the bus.
 */
public class MessageBusXmppClientTest {
	private static Process prosody;
	private static File data;
	private static int xmppPort;
	private final List<MessageBusClient> clients = new ArrayList<MessageBusClient>();

	@BeforeClass
	public static void startProsody() throws Exception {
		Assume.assumeTrue("prosody is not installed", new File("/usr/bin/prosody").canExecute());
		data = java.nio.file.Files.createTempDirectory("prosody").toFile();
		xmppPort = StandInEnv.closedPort();
		ProcessBuilder pb = new ProcessBuilder("/usr/bin/prosody", "--config",
				new File("src/test/resources/messagebus/prosody.cfg.lua").getAbsolutePath(), "-F");
		pb.environment().put("MB_PORT", String.valueOf(xmppPort));
		pb.environment().put("MB_DATA", data.getPath());
		pb.redirectErrorStream(true).redirectOutput(new File(data, "prosody.log"));
		prosody = pb.start();
		for (long end = System.currentTimeMillis() + 15000;; Thread.sleep(100)) {
			try {
				new Socket("127.0.0.1", xmppPort).close();
				break;
			} catch (Exception ex) {
				if (System.currentTimeMillis() > end || !prosody.isAlive())
					throw new IllegalStateException("prosody did not start: " + FileUtils.readFileToString(new File(data, "prosody.log"), "UTF-8"));
			}
		}
		StandInEnv.SERVICE.addService("event", xmppPort);
	}

	@AfterClass
	public static void stopProsody() throws Exception {
		if (prosody != null) {
			prosody.destroy();
			prosody.waitFor(10, TimeUnit.SECONDS);
		}
		FileUtils.deleteQuietly(data);
	}

	@After
	public void disconnect() {
		for (MessageBusClient client : clients)
			client.disconnect();
	}

	/** Records what the handler is given, in order. */
	static class Recorder implements MBMessageHandler {
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();

		public void processDdsEvent(DdsEvent event) {
			got.add(event);
		}

		public void processDdsCommand(DdsCommand command) {
			got.add(command);
		}

		public void processDdsCommandResponse(DdsCommandResponse response) {
			got.add(response);
		}

		public void peerPresent(MBPresence presence) {
			got.add("present " + presence.getSender());
		}

		public void peerDropped(MBPresence presence) {
			got.add("dropped " + presence.getSender());
		}

		public void connectionLost(MessageBusClient client) {
			got.add("lost");
		}

		public void processDdsEOH(DdsEoh eoh) {
			got.add(eoh);
		}

		/** The next thing received that is an instance of type (or equals it, for a string). */
		<T> T next(Object type) throws InterruptedException {
			for (Object o; (o = got.poll(10, TimeUnit.SECONDS)) != null;) {
				if (type instanceof Class ? ((Class<?>) type).isInstance(o) : type.equals(o))
					return (T) o;
			}
			throw new AssertionError("nothing like " + type + " arrived");
		}
	}

	private static MBConnectionInfo info(String jid) {
		MBConnectionInfo info = new MBConnectionInfo();
		info.setPcHost("localhost");
		info.setPcPort(StandInEnv.SERVICE.getPort());
		info.setMbPort(xmppPort);
		info.setMbRootService("localhost");
		info.setMbRoomService("conference");
		info.setMbRoom("bus");
		info.setMbRoomPassword("secret");
		info.setMbJid(jid);
		info.setPcLoginUserName("customer*Admin");
		return info;
	}

	private MessageBusXmppClient connect(MBConnectionInfo info, Recorder recorder) throws Exception {
		MessageBusXmppClient client = DdsMessageClientFactory.instance().getClient(info);
		client.setMessageHandler(recorder);
		// the own messages the room sends back are left out
		client.setMessageFilter(new MBMessageFilter());
		clients.add(client);
		client.connect();
		return client;
	}

	@Test(timeout = 30000)
	public void joinedClientsSeeEachOthersEvents() throws Exception {
		Recorder peerGot = new Recorder();
		MessageBusXmppClient peer = connect(info("peer1"), peerGot);
		Recorder got = new Recorder();
		MessageBusXmppClient client = connect(info("alice"), got);
		assertEquals(MBConnectionState.connected, client.getConnectionState());
		peerGot.next("present alice");

		DdsEvent event = new DdsEvent();
		event.setHeader("job=7");
		event.setProps("state=done;file=a & b.txt");
		client.publish(event);
		DdsEvent received = peerGot.next(DdsEvent.class);
		assertEquals("alice", received.getSender());
		assertEquals("job=7", received.getHeader());
		assertEquals("state=done;file=a & b.txt", received.getPropsAsString());

		peer.publish(new DdsEvent());
		assertEquals("peer1", got.<DdsEvent>next(DdsEvent.class).getSender());
	}

	@Test(timeout = 30000)
	public void commandAnswersMatchTheirTransactionIds() throws Exception {
		Recorder peerGot = new Recorder();
		final MessageBusXmppClient peer = connect(info("peer2"), peerGot);
		Recorder got = new Recorder();
		MessageBusXmppClient client = connect(info("bob"), got);
		for (String transId : new String[] {"t1", "t2"}) {
			DdsSetBandwidth command = new DdsSetBandwidth();
			command.setTransactionId(transId);
			command.setSource("console");
			command.setJobId("job&" + transId);
			command.setTargets("node1", "node2");
			command.setCommandType(DdsBandwidthCommandType.set);
			command.setBandwidth("2048");
			client.publish(command);
		}
		// the peer succeeds with the first and fails the second, each answered to its sender
		for (int i = 0; i < 2; i++) {
			DdsSetBandwidth command = peerGot.next(DdsSetBandwidth.class);
			assertEquals("bob", command.getSender());
			assertEquals("2048", command.getBandwidth());
			assertEquals("job&" + command.getTransactionId(), command.getJobId());
			assertSame(DdsBandwidthCommandType.set, command.getCommandType());
			assertEquals("node2", command.getTargets()[1]);
			DdsCommandResponse answer = new DdsCommandSuccess(command);
			if (command.getTransactionId().equals("t2")) {
				answer = new DdsCommandFailure();
				answer.props.putAll(new DdsCommandSuccess(command).props);
				answer.props.put("faultCode", "17");
				answer.props.put("faultString", "no such job & no such node");
			}
			peer.sendMessageToPeerInRoom(answer, "peer2", command.getSender());
		}
		DdsCommandResponse first = got.next(DdsCommandResponse.class);
		DdsCommandResponse second = got.next(DdsCommandResponse.class);
		DdsCommandResponse success = first.getTransactionId().equals("t1") ? first : second;
		DdsCommandFailure failure = (DdsCommandFailure) (success == first ? second : first);
		assertTrue(success instanceof DdsCommandSuccess);
		assertEquals("job&t1", success.getJobId());
		assertEquals("peer2", success.getSender());
		assertEquals("t2", failure.getTransactionId());
		assertEquals("17", failure.getFaultCode());
		assertEquals("no such job & no such node", failure.getFaultText());
	}

	@Test(timeout = 30000)
	public void historyEndsWithEndOfHistory() throws Exception {
		Recorder peerGot = new Recorder();
		MessageBusXmppClient peer = connect(info("peer3"), peerGot);
		Recorder got = new Recorder();
		MBConnectionInfo info = info("carol");
		info.setMaxHistoryTimeRange(3600000);
		MessageBusXmppClient client = connect(info, got);
		client.requestHistory();
		// the peer, as an agent, answers the request with what it holds, then the end
		DdsEvent old = new DdsEvent();
		old.setProps("state=started");
		peer.sendMessageToPeerInRoom(old, "peer3", "carol");
		peer.sendMessageToPeerInRoom(new DdsEoh(), "peer3", "carol");
		assertEquals("state=started", got.<DdsEvent>next(DdsEvent.class).getPropsAsString());
		got.next(DdsEoh.class);
	}

	@Test(timeout = 30000)
	public void disconnectLeavesTheRoom() throws Exception {
		Recorder peerGot = new Recorder();
		connect(info("peer4"), peerGot);
		Recorder got = new Recorder();
		MessageBusXmppClient client = connect(info("dave"), got);
		peerGot.next("present dave");
		client.disconnect();
		assertEquals(MBConnectionState.disconnected, client.getConnectionState());
		peerGot.next("dropped dave");
		Thread.sleep(200);
		assertFalse(got.got.contains("lost"));
		// the account is removed too: the name can be registered anew
		while (!registers("dave"))
			Thread.sleep(200);
	}

	/** Registers the name on the XMPP server in-band; false when it is taken. */
	private static boolean registers(String name) throws Exception {
		Socket socket = new Socket("127.0.0.1", xmppPort);
		try {
			socket.getOutputStream().write(("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
					+ "<iq type='set' id='r'><query xmlns='jabber:iq:register'><username>" + name
					+ "</username><password>other</password></query></iq>").getBytes("UTF-8"));
			StringBuilder answer = new StringBuilder();
			byte[] buffer = new byte[4096];
			for (int n; answer.indexOf("type='result'") < 0 && answer.indexOf("conflict") < 0
					&& (n = socket.getInputStream().read(buffer)) > 0;)
				answer.append(new String(buffer, 0, n, "UTF-8"));
			return answer.indexOf("type='result'") >= 0;
		} finally {
			socket.close();
		}
	}

	@Test(timeout = 30000)
	public void lostConnectionIsReported() throws Exception {
		BrokerPort broker = new BrokerPort(0, xmppPort);
		try {
			MBConnectionInfo info = info("erin");
			info.setConnectToMBDirectly(true);
			info.setMbPort(broker.getPort());
			Recorder got = new Recorder();
			MessageBusXmppClient client = connect(info, got);
			assertEquals(MBConnectionState.connected, client.getConnectionState());
			broker.close();
			got.next("lost");
			assertEquals(MBConnectionState.disconnected, client.getConnectionState());
		} finally {
			broker.close();
		}
	}
}
