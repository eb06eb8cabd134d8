// Stand-in: the transfer agent that receives the engine's mxtcp uploads into sandbox folders under a root folder.
package standin.agent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.talveno.mobilize.util.DDSCrypt;

/**
 * Listens on loopback for the lines of com.talveno.interactivetransfer.engine.MxTcpStream. With an
 * account set, "USER" and "PASS" (plain or scrambled by DDSCrypt, as the client stores it) must
 * match it or the answer is "DENIED". "SANDBOX /" (or an empty path) makes a new folder under the
 * root and names it; another path is taken as it is, inside the root. Files are written to a ".part" file, then moved into place with their modified time.
 */
public class TransferAgent implements Closeable {

	private final File root;
	private final String user, password;
	private final ServerSocket server;
	private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());

	/** user and password null: no login is asked for */
	public TransferAgent(File root, int port, String user, String password) throws IOException {
		this.root = root.getCanonicalFile();
		this.user = user;
		this.password = password;
		this.root.mkdirs();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "transfer agent");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		synchronized (connections) {
			for (Socket s : connections)
				s.close();
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				connections.add(s);
				Thread t = new Thread(() -> serve(s), "transfer agent connection");
				t.setDaemon(true);
				t.start();
			}
		}
		catch (IOException closed) {
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String givenUser = null, givenPassword = null, line;
			File sandbox = null;
			while ((line = readLine(in)) != null && !line.equals("BYE")) {
				String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
				String reply = "OK";
				if (line.startsWith("USER "))
					givenUser = arg;
				else if (line.startsWith("PASS "))
					givenPassword = arg;
				if (line.startsWith("USER ") || line.startsWith("PASS "))
					continue;
				if (line.startsWith("SANDBOX")) {
					if (user != null && !(user.equals(givenUser) && (password.equals(givenPassword)
							|| new DDSCrypt().encryptWrapper(user, password).equals(givenPassword)))) {
						send(out, "DENIED login refused for " + givenUser);
						return;
					}
					sandbox = arg.replace("/", "").isEmpty() ? Files.createTempDirectory(root.toPath(), "sandbox").toFile() : inside(root, arg);
					if (sandbox == null || !sandbox.isDirectory() && !sandbox.mkdirs()) {
						send(out, "ERR no sandbox " + arg);
						return;
					}
					reply = "OK " + sandbox.getPath().substring(root.getPath().length()).replace('\\', '/');
				}
				else if (sandbox == null)
					reply = "ERR no sandbox yet";
				else if (line.startsWith("DIR ")) {
					File dir = inside(sandbox, arg);
					if (dir == null || !dir.isDirectory() && !dir.mkdirs())
						reply = "ERR cannot make folder " + arg;
				}
				else if (line.startsWith("FILE ")) {
					String[] f = arg.split(" ", 3);
					reply = receive(in, Long.parseLong(f[0]), Long.parseLong(f[1]), inside(sandbox, f[2]), f[2]);
				}
				else
					reply = "ERR unknown command " + line;
				send(out, reply);
			}
		}
		catch (IOException | RuntimeException dropped) {
		}
		finally {
			connections.remove(s);
		}
	}

	/** Reads the file's bytes in any case, so the connection stays in step. */
	private static String receive(InputStream in, long size, long modified, File target, String name) throws IOException {
		File part = target == null ? null : new File(target.getPath() + ".part");
		OutputStream file = null;
		if (part != null && (part.getParentFile().isDirectory() || part.getParentFile().mkdirs()))
			file = new BufferedOutputStream(Files.newOutputStream(part.toPath()));
		try {
			byte[] buffer = new byte[65536];
			for (int n; size > 0; size -= n) {
				n = in.read(buffer, 0, (int)Math.min(buffer.length, size));
				if (n < 0)
					throw new IOException("connection lost in " + name);
				if (file != null)
					file.write(buffer, 0, n);
			}
		}
		finally {
			if (file != null)
				file.close();
			if (size > 0 && part != null)
				part.delete();
		}
		if (file == null)
			return "ERR cannot write " + name;
		Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		target.setLastModified(modified);
		return "OK";
	}

	/** The path under base, or null if it leads out of it. */
	private static File inside(File base, String path) {
		Path p = base.toPath().resolve(path.replaceFirst("^/+", "")).normalize();
		return p.startsWith(base.toPath()) && !p.equals(base.toPath()) ? p.toFile() : null;
	}

	private static void send(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/** null at the end of the stream */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				return null;
			line.write(c);
		}
		return line.toString("UTF-8");
	}

	/** Arguments: root folder [port [user password]]; port 0 or none picks a free one. */
	public static void main(String[] args) throws Exception {
		TransferAgent agent = new TransferAgent(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0,
				args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
		System.out.println("transfer agent stand-in on 127.0.0.1:" + agent.getPort() + ", root " + agent.root +
				"; target URL mxtcp://127.0.0.1:" + agent.getPort() + "/");
		Thread.currentThread().join();
	}
}
