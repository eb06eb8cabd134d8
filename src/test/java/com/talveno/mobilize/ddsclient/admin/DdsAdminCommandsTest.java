package com.talveno.mobilize.ddsclient.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talveno.mobilize.ddsclient.StandInEnv;
import com.talveno.mobilize.ddsclient.core.DDSServiceClient;
import com.talveno.mobilize.ddsclient.core.DdsAdminClientFactory;
import com.talveno.mobilize.ddsclient.core.DdsConnectionInfo;
import com.talveno.mobilize.ddsclient.core.Relay;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.exception.InvalidUserDataException;
import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.controlservice.Pki;

public class DdsAdminCommandsTest {
	private DdsAdmin admin;

	@Before
	public void connect() throws Exception {
		admin = DdsAdminClientFactory.instance().getClient(StandInEnv.info("", ""));
	}

	@After
	public void close() throws Exception {
		admin.closeConnection();
	}

	private <M extends DdsMessage> M send(M message) throws Exception {
		admin.sendDdsMessage(message);
		return message;
	}

	private List<String> query(DdsQuery.AgentProperty property) throws Exception {
		return send(new DdsQuery(property)).getResponse();
	}

	@Test(timeout = 20000)
	public void grantIsListedAndUngranted() throws Exception {
		send(new DdsGrant(DdsGrant.Action.grant, DdsGrant.Privilege.display, "host1", null, "ops"));
		assertEquals(Arrays.asList("display host1 \"ops\""), query(DdsQuery.AgentProperty.grants));
		assertEquals(Collections.emptyList(), send(new DdsGrant(DdsGrant.Action.ungrant, DdsGrant.Privilege.display, "host1", null, "ops")).getResponse());
		assertEquals(Collections.emptyList(), query(DdsQuery.AgentProperty.grants));
		// a second ungrant finds nothing, which is no error
		assertEquals(Collections.emptyList(), send(new DdsGrant(DdsGrant.Action.ungrant, DdsGrant.Privilege.display, "host1", null, "ops")).getResponse());
	}

	@Test(timeout = 20000, expected = InvalidUserDataException.class)
	public void grantToUndefinedUserIsRejected() throws Exception {
		send(new DdsGrant(DdsGrant.Action.grant, DdsGrant.Privilege.all, "host1", null, "ghost"));
	}

	@Test(timeout = 20000)
	public void trustedCaIsAddedWithItsFingerprintAndDeleted() throws Exception {
		Pki other = new Pki("Partner CA");
		DdsCert add = send(new DdsCert(DdsCert.Action.addtrust, Pki.pem(other.caCert)));
		List<String> cas = query(DdsQuery.AgentProperty.trusted_cas);
		assertEquals(1, cas.size());
		String[] parsed = DdsCert.parserTrustedCADN(cas.get(0));
		assertEquals(add.getCertFingerPrint(), parsed[2]);
		assertEquals(add.getCertDN(), parsed[1]);
		send(new DdsCert(parsed[2], parsed[1]));
		assertEquals(Collections.emptyList(), query(DdsQuery.AgentProperty.trusted_cas));
	}

	@Test(timeout = 20000, expected = InvalidUserDataException.class)
	public void trustingANonCaCertificateIsRejected() throws Exception {
		KeyPair keys = Pki.newKeys();
		X509Certificate leaf = StandInEnv.PKI.sign("CN=leaf", keys.getPublic(), false);
		send(new DdsCert(DdsCert.Action.addtrust, Pki.pem(leaf)));
	}

	@Test(timeout = 20000)
	public void setAndUdpPortRangeChangeWhatIsQueried() throws Exception {
		send(new DdsSet("logretention", "30"));
		assertEquals(Arrays.asList("30"), query(DdsQuery.AgentProperty.logretention));
		send(new DdsUdpPortRange(DdsUdpPortRange.PortType.udp_origin_port_range, 5000, 10));
		assertEquals(Arrays.asList("start=5000 size=10"), query(DdsQuery.AgentProperty.udp_origin_port_range));
		send(new DdsSet("udp_origin_port_range", " OFF "));
		assertEquals(Arrays.asList("off"), query(DdsQuery.AgentProperty.udp_origin_port_range));
		send(new DdsProtocolProxy(DdsProtocolProxy.Protocol.http, "proxy1", 3128));
		send(new DdsProtocol(DdsProtocol.Action.addprotocol, DdsProtocol.Protocol.event, 5222));
		assertEquals(Arrays.asList("http proxy proxy1 port=3128", "event port=5222"), query(DdsQuery.AgentProperty.protocol));
		send(new DdsServiceParam(DdsServiceParam.Action.addservice_param, DdsServiceParam.Service.event, "-max 5"));
		assertEquals(Arrays.asList("event -max 5"), query(DdsQuery.AgentProperty.service_param));
	}

	@Test(timeout = 20000, expected = InvalidUserDataException.class)
	public void settingAnUnknownNameIsRejected() throws Exception {
		send(new DdsSet("nosuchsetting", "1"));
	}

	@Test(timeout = 20000)
	public void tunnelAndRelayAreAddedAndDeleted() throws Exception {
		assertEquals(Collections.emptyList(), send(new DdsTunnel(DdsTunnel.Action.addtunnel, "agent1", 4)).getResponse());
		assertEquals(Arrays.asList("agent1 4"), query(DdsQuery.AgentProperty.tunnels));
		assertEquals(Collections.emptyList(), send(new DdsTunnel(DdsTunnel.Action.deltunnel, "agent1", 0)).getResponse());
		assertEquals(Collections.emptyList(), query(DdsQuery.AgentProperty.tunnels));

		send(new DdsRelay(DdsRelay.Action.addrelay, "far", Arrays.asList(new Relay("r1", 49221))));
		assertEquals(Arrays.asList("Relays for far: r1 port=49221"), query(DdsQuery.AgentProperty.relays));
		assertEquals(Collections.emptyList(), send(new DdsRelay(DdsRelay.Action.delrelay, "far", null)).getResponse());
		assertEquals(Collections.emptyList(), query(DdsQuery.AgentProperty.relays));
	}

	@Test(timeout = 20000)
	public void eventConnectionIsListedAndKilled() throws Exception {
		ServerSocket eventService = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		StandInEnv.SERVICE.addService("event", eventService.getLocalPort());
		DdsConnectionInfo info = StandInEnv.info("customer*Admin", "");
		info.setRelays(Collections.<Relay>emptyList());
		DDSServiceClient client = new DDSServiceClient(info) {
			{
				connectPC();
				connectService("event");
			}
		};
		Socket accepted = eventService.accept();
		try {
			List<DdsEventClients> clients = send(new DdsEventConnControl(DdsEventConnControl.Action.list)).getResponseEventClient();
			assertEquals(1, clients.size());
			send(new DdsEventConnControl(DdsEventConnControl.Action.disconnect, clients.get(0).getId()));
			InputStream in = accepted.getInputStream();
			assertEquals(-1, in.read());
			assertTrue(send(new DdsEventConnControl(DdsEventConnControl.Action.list)).getResponseEventClient().isEmpty());
		} finally {
			client.closeConnection();
			accepted.close();
			eventService.close();
		}
	}

	@Test(timeout = 20000)
	public void cachePwdTraceAndAppConfig() throws Exception {
		assertEquals(Collections.emptyList(), send(new DdsCachePwd("ops", "pw")).getResponse());
		send(new DdsTrace(DdsTrace.Mode.on));
		assertEquals(Arrays.asList("on"), query(DdsQuery.AgentProperty.trace));
		assertEquals(Collections.emptyList(), send(new DdsTrace(DdsTrace.Mode.ssl)).getResponse());
		send(new DdsTrace(DdsTrace.Mode.off));
		send(new DdsAppCfg(DdsAppCfg.Action.addappcfg, "color", "blue"));
		assertEquals(Arrays.asList("color=blue"), send(new DdsAppCfg(DdsAppCfg.Action.getappcfg, "color")).getResponse());
		send(new DdsAppCfg(DdsAppCfg.Action.delappcfg, "color"));
		assertEquals(Collections.emptyList(), send(new DdsAppCfg(DdsAppCfg.Action.getappcfg, "color")).getResponse());
	}

	@Test(timeout = 20000, expected = InvalidUserDataException.class)
	public void cachePwdForUndefinedUserIsRejected() throws Exception {
		send(new DdsCachePwd("ghost", "pw"));
	}

	@Test(timeout = 20000)
	public void invalidCommandThrowsAndClosesTheConnection() throws Exception {
		try {
			send(new DdsMessage() {
				public String getDdsCmd() {
					return "frobnicate now";
				}
			});
			fail();
		} catch (DdsClientException expected) {
			assertFalse(expected instanceof InvalidUserDataException);
			assertTrue(expected.getMessage().startsWith("Invalid administration command."));
		}
	}

	@Test(timeout = 20000)
	public void commandAfterARefusedOneIsAnsweredOverANewConnection() throws Exception {
		send(new DdsSet("logretention", "30"));
		try {
			send(new DdsSet("logretention", "30\nshutdown"));
			fail();
		} catch (DdsClientException expected) {
			assertEquals("Command must be a single line", expected.getMessage());
		}
		assertEquals(Arrays.asList("30"), query(DdsQuery.AgentProperty.logretention));
	}
}
