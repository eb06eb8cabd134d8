package com.talveno.mobilize.ddsclient.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talveno.mobilize.ddsclient.StandInEnv;
import com.talveno.mobilize.ddsclient.admin.DdsAdmin;
import com.talveno.mobilize.ddsclient.admin.DdsQuery;
import com.talveno.mobilize.ddsclient.connection.InvalidCertificateException;
import com.talveno.mobilize.ddsclient.core.exception.DdsAuthorizationException;
import com.talveno.mobilize.ddsclient.core.exception.DdsConnectionException;
import com.talveno.mobilize.ddsclient.util.ConfigLoader;

import java.util.Arrays;

import org.junit.Test;

public class DdsClientConnectTest {

	static {
		StandInEnv.DIR.getClass();
	}

	private static DdsQuery version(DdsAdmin admin) throws Exception {
		DdsQuery query = new DdsQuery(DdsQuery.AgentProperty.version);
		admin.sendDdsMessage(query);
		return query;
	}

	@Test(timeout = 20000)
	public void connectsAndAuthenticatesWithPassword() throws Exception {
		DdsAdmin admin = DdsAdminClientFactory.instance().getClient(StandInEnv.info("ops", "secret"));
		try {
			assertEquals(Arrays.asList("stand-in 1.0"), version(admin).getResponse());
			assertEquals(22, admin.getDdsProtocolVersion());
			assertEquals("127.0.0.1", admin.getConnectedHost());
		} finally {
			admin.closeConnection();
		}
	}

	@Test(timeout = 20000)
	public void wrongPasswordIsDenied() throws Exception {
		try {
			version(DdsAdminClientFactory.instance().getClient(StandInEnv.info("ops", "guess")));
			fail();
		} catch (DdsAuthorizationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("ops"));
		}
	}

	@Test(timeout = 20000)
	public void unknownUserIsDenied() throws Exception {
		try {
			version(DdsAdminClientFactory.instance().getClient(StandInEnv.info("nobody", "")));
			fail();
		} catch (DdsAuthorizationException expected) {
			assertEquals("User nobody is not authorized for this request.", expected.getMessage());
		}
	}

	@Test(timeout = 20000)
	public void userWithoutAdminRightsGetsNoAdminSession() throws Exception {
		try {
			version(DdsAdminClientFactory.instance().getClient(StandInEnv.info("viewer", "")));
			fail();
		} catch (DdsAuthorizationException expected) {
			// refused at "admin"
		}
	}

	@Test(timeout = 20000)
	public void configuredRelayIsTriedBeforeTheTarget() throws Exception {
		// nothing listens on the target's port: only the relay from dds.cfg can reach it
		DdsConnectionInfo info = StandInEnv.info(StandInEnv.closedPort(), "", "");
		info.setPcHost("localhost");
		DdsAdmin admin = DdsAdminClientFactory.instance().getClient(info);
		try {
			assertEquals(1, admin.getRelays().size());
			assertEquals(Arrays.asList("stand-in 1.0"), version(admin).getResponse());
			assertEquals("localhost", admin.getConnectedHost());
		} finally {
			admin.closeConnection();
		}
	}

	@Test(timeout = 20000)
	public void noListenerGivesConnectionException() throws Exception {
		try {
			version(DdsAdminClientFactory.instance().getClient(StandInEnv.info(StandInEnv.closedPort(), "", "")));
			fail();
		} catch (DdsConnectionException expected) {
			// TCP refused, UDP not available
		}
	}

	@Test(timeout = 20000)
	public void untrustedServerIsRefused() throws Exception {
		try {
			version(DdsAdminClientFactory.instance().getClient(StandInEnv.info(StandInEnv.UNTRUSTED.getPort(), "", "")));
			fail();
		} catch (DdsConnectionException expected) {
			assertTrue(expected.getCause() instanceof InvalidCertificateException);
		}
	}

	@Test(timeout = 20000)
	public void untrustedServerIsAcceptedWithValidationOff() throws Exception {
		DdsAdminClientFactory factory = new DdsAdminClientFactory() {
			@Override
			protected ConfigLoader getConfigLoader() {
				ConfigLoader loader = new ConfigLoader() {
				};
				loader.setFullPathToDdsCfg(StandInEnv.NO_VALIDATION_CFG.getPath());
				return loader;
			}
		};
		DdsAdmin admin = factory.getClient(StandInEnv.info(StandInEnv.UNTRUSTED.getPort(), "", ""));
		try {
			assertEquals(Arrays.asList("stand-in 1.0"), version(admin).getResponse());
		} finally {
			admin.closeConnection();
		}
	}
}
