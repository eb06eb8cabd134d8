package com.talveno.mobilize.ddsclient;

import com.talveno.mobilize.ddsclient.core.DdsConnectionInfo;
import com.talveno.mobilize.ddsclient.util.DdsConfigLoader;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;

import standin.controlservice.ControlService;
import standin.controlservice.Pki;

/**
 * The one set-up the client's configuration singletons allow per JVM: certificates, dds.cfg and
 * talveno.ini in a temporary folder, the stand-in control service (users customer*Admin, ops with
 * password secret, viewer without admin rights), a relay before it for the host name "localhost",
 * and a server whose certificate the client does not trust.
 */
public final class StandInEnv {
	public static final File DIR;
	public static final Pki PKI;
	public static final ControlService SERVICE;
	public static final ControlService RELAY;
	public static final ControlService UNTRUSTED;
	/** a dds.cfg like the main one whose talveno.ini turns certificate validation off */
	public static final File NO_VALIDATION_CFG;

	static {
		try {
			DIR = Files.createTempDirectory("ddsclient").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					FileUtils.deleteQuietly(DIR);
				}
			});
			PKI = new Pki("Test CA");
			KeyPair server = Pki.newKeys();
			X509Certificate[] serverChain = {PKI.sign("O=Test,CN=localhost", server.getPublic(), false), PKI.caCert};
			KeyPair client = Pki.newKeys();
			X509Certificate[] clientChain = {PKI.sign("O=Test,CN=client", client.getPublic(), false), PKI.caCert};
			File security = new File(DIR, "security");
			Pki.writeClientFolder(security, client.getPrivate(), clientChain, PKI.caCert);

			SERVICE = new ControlService(Pki.context(server.getPrivate(), serverChain, PKI.caCert), 0, "localhost", "127.0.0.1");
			SERVICE.addUser("customer*Admin", "", true);
			SERVICE.addUser("ops", "secret", true);
			SERVICE.addUser("viewer", "", false);
			RELAY = new ControlService(Pki.context(server.getPrivate(), serverChain, PKI.caCert), 0, "relay");
			RELAY.setForwardPort(SERVICE.getPort());
			Pki other = new Pki("Other CA");
			X509Certificate[] otherChain = {other.sign("O=Other,CN=localhost", server.getPublic(), false), other.caCert};
			UNTRUSTED = new ControlService(Pki.context(server.getPrivate(), otherChain, PKI.caCert), 0, "localhost", "127.0.0.1");
			UNTRUSTED.addUser("customer*Admin", "", true);

			File cfg = writeCfg("dds.cfg", "talveno.ini", "");
			NO_VALIDATION_CFG = writeCfg("dds-novalidation.cfg", "talveno-novalidation.ini",
					"com.talveno.interactivetransfer.engine.certificatevalidate=false\n");
			DdsConfigLoader.instance().setFullPathToDdsCfg(cfg.getPath());
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	private static File writeCfg(String name, String iniName, String ini) throws Exception {
		File iniFile = new File(DIR, iniName);
		Pki.write(iniFile, ini);
		File cfg = new File(DIR, name);
		Pki.write(cfg, "Security directory is \"" + new File(DIR, "security") + "\"\n"
				+ "Relays for localhost are \"127.0.0.1 port=" + RELAY.getPort() + "\"\n"
				+ "Applications configuration file is \"" + iniFile + "\"\n"
				+ "Process control port is " + SERVICE.getPort() + "\n"
				+ "Log directory is \"" + DIR + "\"\n");
		return cfg;
	}

	/** Connection info for the stand-in at 127.0.0.1 (no relays for that name). */
	public static DdsConnectionInfo info(String user, String password) {
		return info(SERVICE.getPort(), user, password);
	}

	public static DdsConnectionInfo info(int port, String user, String password) {
		DdsConnectionInfo info = new DdsConnectionInfo("127.0.0.1", DdsConnectionInfo.ConnType.TCP);
		info.setPcPort(port);
		info.setPcLoginUserName(user);
		info.setPcLoginPassword(password);
		return info;
	}

	/** A port nobody listens on. */
	public static int closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private StandInEnv() {
	}
}
