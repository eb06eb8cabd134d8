// Stand-in: the message broker's own client port, which the bus client's direct connect reaches; it drops the client's first line (its probe) and carries the rest to an XMPP server.
package standin.controlservice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on loopback. Each connection's first line ("test" from the client) is read and dropped,
 * as no XMPP server takes it; the bytes after it go to the XMPP server's port and its answers come
 * back. close() ends the port and every connection through it, as a broker going down does.
 */
public class BrokerPort implements Closeable {
	private final ServerSocket server;
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

	public BrokerPort(int port, final int xmppPort) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Socket client = server.accept();
						sockets.add(client);
						InputStream in = client.getInputStream();
						for (int b; (b = in.read()) != -1 && b != '\n';) {
							// the probe line
						}
						Socket xmpp = new Socket();
						sockets.add(xmpp);
						xmpp.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), xmppPort), 10000);
						ControlService.pipe(client, xmpp);
						ControlService.pipe(xmpp, client);
					} catch (IOException ex) {
						// closed, or this connection failed
					}
				}
			}
		}, "broker-port");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		for (Socket s : sockets)
			s.close();
	}
}
