import com.talveno.mobilize.ddsclient.core.DdsMessageClientFactory;
import com.talveno.mobilize.ddsclient.messagebus.DdsCommand;
import com.talveno.mobilize.ddsclient.messagebus.DdsCommandResponse;
import com.talveno.mobilize.ddsclient.messagebus.DdsCommandSuccess;
import com.talveno.mobilize.ddsclient.messagebus.DdsEoh;
import com.talveno.mobilize.ddsclient.messagebus.DdsEvent;
import com.talveno.mobilize.ddsclient.messagebus.DdsSetBandwidth;
import com.talveno.mobilize.ddsclient.messagebus.MBConnectionInfo;
import com.talveno.mobilize.ddsclient.messagebus.MBMessageFilter;
import com.talveno.mobilize.ddsclient.messagebus.MBMessageHandler;
import com.talveno.mobilize.ddsclient.messagebus.MBPresence;
import com.talveno.mobilize.ddsclient.messagebus.MessageBusClient;
import com.talveno.mobilize.ddsclient.messagebus.MessageBusXmppClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two clients join the room "bus" through the control service that -DCFGFILEPATH's dds.cfg
 * describes (service_connect event), the XMPP server's port given as argument: "agent" answers
 * commands, "console" publishes an event and a setbandwidth command and prints the answer.
 */
public class DdsBusExample {
	static final CountDownLatch answered = new CountDownLatch(1);

	static MessageBusXmppClient join(String jid, int xmppPort, MBMessageHandler handler) throws Exception {
		MBConnectionInfo info = new MBConnectionInfo();
		info.setPcLoginUserName("customer*Admin");
		info.setMbPort(xmppPort);
		info.setMbRootService("localhost");
		info.setMbRoomService("conference");
		info.setMbRoom("bus");
		info.setMbRoomPassword("secret");
		info.setMbJid(jid);
		MessageBusXmppClient client = DdsMessageClientFactory.instance().getClient(info);
		client.setMessageHandler(handler);
		client.setMessageFilter(new MBMessageFilter());
		client.connect();
		return client;
	}

	static class Printer implements MBMessageHandler {
		final String name;
		MessageBusXmppClient client;

		Printer(String name) {
			this.name = name;
		}

		public void processDdsEvent(DdsEvent event) {
			System.out.println(name + " got event from " + event.getSender() + ": " + event.getPropsAsString());
		}

		public void processDdsCommand(DdsCommand command) throws Exception {
			System.out.println(name + " got " + command.toText() + " from " + command.getSender());
			client.sendMessageToPeerInRoom(new DdsCommandSuccess(command), name, command.getSender());
		}

		public void processDdsCommandResponse(DdsCommandResponse response) {
			System.out.println(name + " got " + response.getClass().getSimpleName() + " for transaction "
					+ response.getTransactionId() + " from " + response.getSender());
			answered.countDown();
		}

		public void peerPresent(MBPresence presence) {
			System.out.println(name + " sees " + presence.getSender() + " join");
		}

		public void peerDropped(MBPresence presence) {
			System.out.println(name + " sees " + presence.getSender() + " leave");
		}

		public void connectionLost(MessageBusClient lost) {
			System.out.println(name + " lost its connection");
		}

		public void processDdsEOH(DdsEoh eoh) {
		}
	}

	public static void main(String[] args) throws Exception {
		int xmppPort = Integer.parseInt(args[0]);
		Printer agent = new Printer("agent");
		agent.client = join("agent", xmppPort, agent);
		Printer console = new Printer("console");
		console.client = join("console", xmppPort, console);
		try {
			DdsEvent event = new DdsEvent();
			event.setProps("state=done");
			console.client.publish(event);
			DdsSetBandwidth command = new DdsSetBandwidth();
			command.setTransactionId("t1");
			command.setBandwidth("2048");
			console.client.publish(command);
			answered.await(10, TimeUnit.SECONDS);
		} finally {
			console.client.disconnect();
			agent.client.disconnect();
		}
	}
}
