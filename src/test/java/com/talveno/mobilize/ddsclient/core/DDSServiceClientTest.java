package com.talveno.mobilize.ddsclient.core;

import static org.junit.Assert.assertEquals;

import com.talveno.mobilize.ddsclient.StandInEnv;
import com.talveno.mobilize.ddsclient.core.exception.DdsConnectionException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.Test;

public class DDSServiceClientTest {

	private static DDSServiceClient connect(String service) throws Exception {
		DdsConnectionInfo info = StandInEnv.info("customer*Admin", "");
		info.setRelays(Collections.<Relay>emptyList());
		DDSServiceClient client = new DDSServiceClient(info);
		client.connectPC();
		client.connectService(service);
		return client;
	}

	@Test(timeout = 20000)
	public void connectedServiceGetsTheStream() throws Exception {
		final ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		StandInEnv.SERVICE.addService("echo", echo.getLocalPort());
		new Thread() {
			public void run() {
				try {
					Socket s = echo.accept();
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					for (int b; (b = in.read()) != -1;)
						out.write(b);
					s.close();
				} catch (Exception ex) {
					// test ended
				}
			}
		}.start();
		DDSServiceClient client = connect("echo");
		try {
			client.getStream().println("ping");
			assertEquals("ping\n", client.getStream().read(5000, true));
		} finally {
			client.closeConnection();
			echo.close();
		}
	}

	@Test(timeout = 20000, expected = DdsConnectionException.class)
	public void unknownServiceFails() throws Exception {
		connect("nosuchservice");
	}
}
