// Stand-in: the transfer agent's process-control service (TLS line protocol, users, relays, service connect, admin commands).
package standin.controlservice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

/**
 * Listens on loopback. A connection starts with "connect &lt;host&gt; mutual": for one of its own
 * names it answers initiateSSLhandshake and does TLS asking for the client certificate, for another
 * host it relays the connection to that host's control port. Then "user" with the version and the
 * password check, then "admin" and one command a line, or "service_connect &lt;name&gt;".
 */
public class ControlService implements Closeable {
	static final Charset UTF8 = Charset.forName("UTF-8");
	static final String ESC = "\u001b";
	private static final Pattern TOKEN = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+");

	private final Set<String> names;
	private final SSLContext ssl;
	private final ServerSocket server;
	private final AtomicInteger ids = new AtomicInteger();
	private int protocolVersion = 22;
	private int forwardPort;
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	private final Map<String, Integer> services = new HashMap<String, Integer>();
	final Map<Integer, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<Integer, Session>());

	// admin state
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private final List<String[]> grants = new ArrayList<String[]>();
	private final Map<String, String[]> trustedCAs = new LinkedHashMap<String, String[]>();
	private final Map<String, String> tunnels = new LinkedHashMap<String, String>();
	private final Map<String, String> relays = new LinkedHashMap<String, String>();
	private final Map<String, String> protocols = new LinkedHashMap<String, String>();
	private final Map<String, String> serviceParams = new LinkedHashMap<String, String>();
	private final Map<String, String> appConfig = new LinkedHashMap<String, String>();
	private final Map<String, String> cachedPasswords = new HashMap<String, String>();

	public ControlService(SSLContext ssl, int port, String... names) throws IOException {
		this.ssl = ssl;
		this.names = new HashSet<String>(Arrays.asList(names));
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		settings.put("version", "stand-in 1.0");
		settings.put("authmode", "mutual");
		settings.put("defuser", "<undefined>");
		settings.put("logretention", "7");
		settings.put("trace", "off");
		settings.put("trace_components", "<undefined>");
		settings.put("udp_origin_port_range", "off");
		settings.put("udp_destination_port_range", "off");
		settings.put("defudpmtu", "1400");
		settings.put("appconfig", "<undefined>");
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "control-service");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** A user; an empty password is not asked for. */
	public void addUser(String name, String password, boolean admin) {
		users.put(name, new String[] {password, String.valueOf(admin)});
	}

	/** A local service that service_connect reaches. */
	public void addService(String name, int port) {
		services.put(name, port);
	}

	/** The control port of other hosts, for relayed connections. */
	public void setForwardPort(int forwardPort) {
		this.forwardPort = forwardPort;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void close() throws IOException {
		server.close();
		for (Session s : new ArrayList<Session>(sessions.values()))
			s.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						new Session(s).run();
					}
				}, "control-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				// closed
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		return new String(line.toByteArray(), UTF8);
	}

	static List<String> tokens(String line) {
		List<String> list = new ArrayList<String>();
		Matcher m = TOKEN.matcher(line);
		while (m.find())
			list.add(m.group());
		return list;
	}

	static String unquote(String s) {
		return s.replace("\"", "");
	}

	/** Copies one way until either side closes, then closes both. */
	static void pipe(final Socket from, final Socket to) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException ex) {
					// closed
				}
				try {
					from.close();
					to.close();
				} catch (IOException ex) {
					// closed
				}
			}
		}, "control-pipe");
		t.setDaemon(true);
		t.start();
	}

	/** One client connection. */
	class Session {
		final int id = ids.incrementAndGet();
		Socket socket;
		InputStream in;
		OutputStream out;
		String user;
		String service;

		Session(Socket socket) {
			this.socket = socket;
		}

		void close() {
			sessions.remove(id);
			try {
				socket.close();
			} catch (IOException ex) {
				// closed
			}
		}

		void send(String... lines) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (String l : lines)
				sb.append(l).append('\n');
			out.write(sb.toString().getBytes(UTF8));
			out.flush();
		}

		boolean isAdmin() {
			return Boolean.parseBoolean(users.get(user)[1]);
		}

		/** Lays TLS over the socket as it is now, asking for the client certificate. */
		void startTls() throws IOException {
			SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
			tls.setUseClientMode(false);
			tls.setNeedClientAuth(true);
			tls.startHandshake();
			socket = tls;
			in = tls.getInputStream();
			out = tls.getOutputStream();
		}

		void run() {
			sessions.put(id, this);
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				List<String> connect = tokens(String.valueOf(readLine(in)));
				if (connect.size() < 2 || !connect.get(0).equals("connect"))
					return;
				if (!names.contains(connect.get(1))) {
					relay(connect.get(1), String.join(" ", connect));
					return;
				}
				send("initiateSSLhandshake");
				startTls();
				if (!login())
					return;
				String line;
				while ((line = readLine(in)) != null) {
					line = line.trim();
					if (line.equals("admin")) {
						if (!isAdmin()) {
							send("mid=9159 user=\"" + user + "\"");
							return;
						}
						send("Admin for the 'Talveno Process Control Service'");
						adminLoop();
						return;
					} else if (line.startsWith("service_connect ")) {
						serviceConnect(line.substring("service_connect ".length()).trim());
						return;
					} else if (!Browse.handle(this, line)) {
						send("dds_pc: unrecognized request: " + line);
					}
				}
			} catch (Exception ex) {
				// the client went away or failed the handshake
			} finally {
				if (service == null)
					close();
			}
		}

		private void relay(String host, String connectLine) throws IOException {
			Socket target = new Socket();
			target.connect(new InetSocketAddress(host, forwardPort), 10000);
			target.getOutputStream().write((connectLine + "\n").getBytes(UTF8));
			pipe(socket, target);
			pipe(target, socket);
			service = "relay";
		}

		private boolean login() throws IOException {
			List<String> t = tokens(String.valueOf(readLine(in)));
			if (t.size() < 3 || !t.get(0).equals("user") || !t.get(2).startsWith("version="))
				return false;
			int version = Integer.parseInt(t.get(2).substring("version=".length()));
			send("version=" + Math.min(version, protocolVersion));
			user = unquote(t.get(1));
			String[] known = users.get(user);
			if (known == null) {
				send("mid=9159 user=\"" + user + "\"");
				return false;
			}
			if (known[0].length() > 0) {
				send("domain=STANDIN");
				String data = String.valueOf(readLine(in)).trim();
				String expected = "userdata " + Base64.getEncoder().encodeToString(known[0].getBytes(UTF8));
				if (!data.equals(expected)) {
					send("mid=9159 user=\"" + user + "\"");
					return false;
				}
			}
			send("userdata-ok");
			return true;
		}

		private void serviceConnect(String name) throws IOException {
			Integer port = services.get(name);
			if (port == null) {
				send("mid=9133 service=\"" + name + "\"");
				return;
			}
			Socket local = new Socket();
			local.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10000);
			send("portconnect-ok");
			service = name;
			pipe(socket, local);
			pipe(local, socket);
		}

		private void adminLoop() throws Exception {
			String line;
			while ((line = readLine(in)) != null) {
				List<String> answer = new ArrayList<String>();
				synchronized (ControlService.this) {
					command(line.trim(), tokens(line), answer);
				}
				answer.add(ESC);
				send(answer.toArray(new String[0]));
			}
		}
	}

	private static final String[][] QUERY_PREFIXES = {
		{"accesslevel", "Access level:"}, {"administrators", "Administrators:"}, {"appconfig", "Applications configuration file:"},
		{"authmode", "Default authentication mode:"}, {"build", "Process controller build number:"}, {"ca", "Certificate authority:"},
		{"db_port", "Database server port:"}, {"defdirectory", "Default directory:"}, {"defpath", "Default path:"},
		{"defuser", "Default user:"}, {"encryptmode", "Default encryption mode:"}, {"installdirectory", "Install directory:"},
		{"ipinterface", "IP interface:"}, {"ITC_AUTHentication", "ITC authentication:"}, {"logdirectory", "Log directory:"},
		{"logretention", "Log file retention:"}, {"securitydirectory", "Security directory:"}, {"trace", "Process controller trace state:"},
		{"trace_components", "Components to trace:"}, {"udp_destination_port_range", "Destination UDP port range:"},
		{"udp_origin_port_range", "Origin UDP port range:"}, {"upgrade", "Upgrade directory:"}, {"version", "Process controller version:"},
		{"defudpmtu", "Default UDP message size:"}, {"caurl", "Certificate authority URL:"}, {"crlurl", "Certificate revocation list URL:"},
		{"relay_mode", "Relay mode:"}, {"replication_targets", "Replication targets:"}};

	/** Runs one admin command against the state and puts the answer lines in out. */
	void command(String line, List<String> t, List<String> out) throws Exception {
		String cmd = t.isEmpty() ? "" : t.get(0);
		String arg1 = t.size() > 1 ? t.get(1) : "";
		if (cmd.equals("query")) {
			query(arg1, out);
			out.add("End of query response");
		} else if (cmd.equals("display") && arg1.equals("active")) {
			for (Session s : new ArrayList<Session>(sessions.values()))
				if (s.user != null)
					out.add("mid=6022 id=" + s.id + " command=\"" + (s.service == null ? "admin" : s.service) + "\" user=\"" + s.user + "\"");
		} else if (cmd.equals("status")) {
			out.add("mid=6139 state=running connections=" + sessions.size());
		} else if (cmd.equals("display") && arg1.equals("serviceconnections") && t.size() == 3) {
			for (Session s : new ArrayList<Session>(sessions.values()))
				if (t.get(2).equals(s.service) && !s.socket.isClosed())
					out.add("(" + s.id + ") Service '" + s.service + "' connection from " + s.socket.getRemoteSocketAddress() + ".");
		} else if (cmd.equals("kill") && t.size() == 2) {
			Session s = sessions.get(Integer.valueOf(arg1));
			if (s == null) {
				out.add("Connection " + arg1 + " not found.");
			} else {
				s.close();
				out.add("Done.");
			}
		} else if (cmd.equals("grant") || cmd.equals("ungrant") || cmd.equals("deny")) {
			grant(cmd, t, out);
		} else if (cmd.equals("addtrust") && t.size() == 2) {
			X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new java.io.ByteArrayInputStream(URLDecoder.decode(arg1, "UTF-8").getBytes(UTF8)));
			if (c.getBasicConstraints() < 0) {
				out.add("mid=6218");
			} else {
				trustedCAs.put(fingerprint(c), new String[] {dn(c.getSubjectX500Principal())});
				out.add("Done.");
			}
		} else if (cmd.equals("deltrust") && t.size() == 2) {
			out.add(trustedCAs.remove(arg1) != null ? "Done." : "Matching trusted CA not found.");
		} else if (cmd.equals("addtunnel") && t.size() == 3) {
			tunnels.put(arg1, t.get(2));
			out.add("The tunnel to " + arg1 + " has been added.");
		} else if (cmd.equals("deltunnel") && t.size() == 2) {
			out.add(tunnels.remove(arg1) != null ? "The tunnel to " + arg1 + " has been deleted." : "There is no tunnel entry for " + arg1 + ".");
		} else if (cmd.equals("addrelay") && t.size() >= 4) {
			StringBuilder sb = new StringBuilder();
			for (int i = 2; i + 1 < t.size(); i += 2)
				sb.append(sb.length() > 0 ? ", " : "").append(t.get(i)).append(' ').append(t.get(i + 1));
			relays.put(arg1, sb.toString());
			out.add("The relays for " + arg1 + " have been set.");
		} else if (cmd.equals("delrelay") && t.size() == 2) {
			out.add(relays.remove(arg1) != null ? "The relays for " + arg1 + " have been deleted." : "There is no matching relay entry for " + arg1 + ".");
		} else if (cmd.equals("set") && t.size() >= 3) {
			set(arg1, t, out);
		} else if ((cmd.equals("addprotocol") || cmd.equals("delprotocol")) && (arg1.equals("http") || arg1.equals("event"))) {
			if (cmd.equals("delprotocol")) {
				protocols.remove(arg1);
				out.add("The " + arg1 + " protocol server has been deleted.");
			} else if (t.size() == 3 && t.get(2).startsWith("port=")) {
				protocols.put(arg1, t.get(2));
				out.add("The " + arg1 + " protocol server was successfully started using port " + t.get(2).substring(5) + ".");
			} else {
				out.add("Invalid port for the " + arg1 + " protocol server.");
			}
		} else if (cmd.equals("cachepwd") && t.size() == 3) {
			String u = unquote(arg1);
			if (users.containsKey(u)) {
				cachedPasswords.put(u, t.get(2));
				out.add("Password cached for user account " + u + ".");
			} else {
				out.add("User \"" + u + "\" is not defined on this system.");
			}
		} else if (cmd.equals("trace") && t.size() == 2 && arg1.matches("on|ssl|off")) {
			boolean was = !settings.get("trace").equals("off");
			boolean now = !arg1.equals("off");
			settings.put("trace", arg1);
			out.add("Tracing " + (was == now ? "is already " : "has been ") + (now ? "enabled." : "disabled."));
		} else if (cmd.equals("addservice_param") && arg1.equals("event") && t.size() > 2) {
			serviceParams.put(arg1, line.substring(line.indexOf("event") + 6).trim());
			out.add("Done.");
		} else if (cmd.equals("delservice_param") && arg1.equals("event")) {
			serviceParams.remove(arg1);
			out.add("Done.");
		} else if (cmd.equals("addappcfg") && t.size() == 3) {
			appConfig.put(arg1, t.get(2));
			out.add("Done.");
		} else if ((cmd.equals("delappcfg") || cmd.equals("getappcfg")) && t.size() == 2) {
			String v = cmd.equals("delappcfg") ? appConfig.remove(arg1) : appConfig.get(arg1);
			out.add(v == null ? arg1 + " not found in the Application Configuration file." : cmd.equals("delappcfg") ? "Done." : arg1 + "=" + v);
		} else {
			out.add("Invalid administration command.");
		}
	}

	private void query(String property, List<String> out) {
		if (property.equals("grants")) {
			for (String[] g : grants)
				out.add("Grants: " + g[0] + " " + g[1] + " \"" + g[2] + "\"");
		} else if (property.equals("relays")) {
			for (Map.Entry<String, String> e : relays.entrySet())
				out.add("Relays for " + e.getKey() + ": " + e.getValue());
		} else if (property.equals("tunnels")) {
			for (Map.Entry<String, String> e : tunnels.entrySet())
				out.add("Tunnel: " + e.getKey() + " " + e.getValue());
		} else if (property.equals("trusted_cas")) {
			for (Map.Entry<String, String[]> e : trustedCAs.entrySet())
				out.add("Trusted CA: fp=" + e.getKey() + e.getValue()[0]);
		} else if (property.equals("protocol")) {
			for (Map.Entry<String, String> e : protocols.entrySet())
				out.add(e.getKey() + " " + e.getValue());
		} else if (property.equals("service_param")) {
			for (Map.Entry<String, String> e : serviceParams.entrySet())
				out.add(e.getKey() + " " + e.getValue());
		} else if (property.equals("pc_ports")) {
			out.add("Process control ports: " + getPort());
		} else {
			for (String[] p : QUERY_PREFIXES)
				if (p[0].equals(property)) {
					String v = settings.get(property);
					out.add(p[1] + " " + (v == null ? "<undefined>" : v));
					return;
				}
			out.add("Unrecognized query: " + property);
		}
	}

	private void grant(String cmd, List<String> t, List<String> out) {
		String user = null;
		String entity = null;
		for (int i = 2; i < t.size() && user == null; i++) {
			if (t.get(i).startsWith("\""))
				user = unquote(t.get(i));
			else if (!t.get(i).equals("to") && !t.get(i).startsWith("ca="))
				entity = t.get(i);
		}
		if (user == null || entity == null) {
			out.add("Invalid grant command.");
		} else if (!users.containsKey(user)) {
			out.add("User \"" + user + "\" is not defined on this system.");
		} else {
			String[] g = {t.get(1), entity, user};
			String[] found = null;
			for (String[] have : grants)
				if (Arrays.equals(have, g))
					found = have;
			if (cmd.equals("grant")) {
				if (found == null)
					grants.add(g);
				out.add("Done.");
			} else if (found == null) {
				out.add("Matching grant not found.");
			} else {
				grants.remove(found);
				out.add("Done.");
			}
		}
	}

	private void set(String name, List<String> t, List<String> out) {
		String value = String.join(" ", t.subList(2, t.size()));
		if (name.equals("udp_origin_port_range") || name.equals("udp_destination_port_range")) {
			if (!value.matches("off|(start=\\d+ )?size=\\d+")) {
				out.add("Invalid set command: " + name + " " + value);
				return;
			}
		} else if (name.equals("protocolproxy")) {
			if (t.size() != 5 || !t.get(2).matches("https?") || !t.get(4).startsWith("port=")) {
				out.add("Invalid set command: " + value);
				return;
			}
			protocols.put(t.get(2) + " proxy", t.get(3) + " " + t.get(4));
			out.add("Done.");
			return;
		} else if (!settings.containsKey(name) || name.equals("version") || name.equals("trace")) {
			out.add("Invalid set command: " + name);
			return;
		}
		settings.put(name, value);
		out.add("Done.");
	}

	static String fingerprint(X509Certificate c) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(c.getEncoded()))
			sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	static String dn(X500Principal p) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Rdn rdn : new LdapName(p.getName(X500Principal.RFC2253)).getRdns())
			sb.append('/').append(rdn.getType()).append('=').append(rdn.getValue());
		return sb.toString();
	}

	/**
	 * Makes a CA, a server and a client certificate under dir, writes the client's dds.cfg,
	 * talveno.ini and security folder there and serves on the port (0: a free one) as localhost
	 * with the admin user customer*Admin, until stopped; a third argument is the port that
	 * service_connect event reaches (the message bus's XMPP server).
	 */
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]).getAbsoluteFile();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		Pki pki = new Pki("Stand-in CA");
		KeyPair serverKeys = Pki.newKeys();
		X509Certificate serverCert = pki.sign("O=Stand-in,CN=localhost", serverKeys.getPublic(), false);
		KeyPair clientKeys = Pki.newKeys();
		X509Certificate clientCert = pki.sign("O=Stand-in,CN=client", clientKeys.getPublic(), false);
		File security = new File(dir, "security");
		Pki.writeClientFolder(security, clientKeys.getPrivate(), new X509Certificate[] {clientCert, pki.caCert}, pki.caCert);
		ControlService service = new ControlService(Pki.context(serverKeys.getPrivate(), new X509Certificate[] {serverCert, pki.caCert}, pki.caCert),
				port, "localhost", "127.0.0.1");
		service.addUser("customer*Admin", "", true);
		if (args.length > 2)
			service.addService("event", Integer.parseInt(args[2]));
		Pki.write(new File(dir, "talveno.ini"), "# made by the stand-in control service\n");
		Pki.write(new File(dir, "dds.cfg"), "Security directory is \"" + security + "\"\nApplications configuration file is \""
				+ new File(dir, "talveno.ini") + "\"\nProcess control port is " + service.getPort() + "\nLog directory is \"" + dir + "\"\n");
		System.out.println("control service stand-in on 127.0.0.1:" + service.getPort() + ", CFGFILEPATH=" + new File(dir, "dds.cfg"));
		Thread.currentThread().join();
	}
}
