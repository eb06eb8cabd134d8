// Stand-in: the provider server of the desktop client (REST API and update files over HTTPS with a certificate made at start, delivery files over HTTP).
package standin.provider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Listens on loopback only: HTTPS (port key "port", 0 for a free one) answers the REST API under
 * /spring from the {@link Provider} state and serves the update folder under /updates/; plain
 * HTTP (key "filePort") serves delivery files under /files/{deliveryId}/ with Range and
 * Last-Modified. The HTTPS certificate is self-signed and made at start, so a client meets an
 * unknown certificate first. One request per connection.
 * <p>
 * Start: {@code ProviderServer DATA_FILE [UPDATE_FOLDER]}; then each line read on standard input
 * as {@code key=value} changes the state ({@code key=} removes the key).
 */
public class ProviderServer implements Closeable {

	protected static final Logger logger = Logger.getLogger(ProviderServer.class);

	public final Provider provider;
	public final X509Certificate certificate;
	protected final File updateFolder;
	protected final ServerSocket httpsSocket;
	protected final ServerSocket fileSocket;

	public ProviderServer(File dataFile, File updateFolder) throws Exception {
		this.provider = new Provider(dataFile);
		this.updateFolder = updateFolder;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		certificate = selfSigned(keys);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		char[] password = "provider".toCharArray();
		keyStore.setKeyEntry("provider", keys.getPrivate(), password, new Certificate[] {certificate});
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		httpsSocket = ssl.getServerSocketFactory().createServerSocket(provider.getPort("port"), 50, loopback);
		fileSocket = new ServerSocket(provider.getPort("filePort"), 50, loopback);
		provider.setFileUrl("http://" + loopback.getHostAddress() + ":" + fileSocket.getLocalPort() + "/files/");
		accept(httpsSocket, true);
		accept(fileSocket, false);
	}

	/** The address a subscription gives as its provider URL. */
	public String getUrl() {
		return "https://localhost:" + httpsSocket.getLocalPort();
	}

	public String getFileUrl() {
		return "http://" + fileSocket.getInetAddress().getHostAddress() + ":" + fileSocket.getLocalPort() + "/files/";
	}

	@Override
	public void close() throws IOException {
		httpsSocket.close();
		fileSocket.close();
	}

	protected static X509Certificate selfSigned(KeyPair keys) throws Exception {
		X500Name name = new X500Name("CN=localhost, O=Stand-in provider");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 60000L), new Date(now + 365L * 86400000L), name, keys.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	protected void accept(final ServerSocket server, final boolean api) {
		Thread acceptor = new Thread("provider " + (api ? "https" : "files") + " " + server.getLocalPort()) {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						Thread handler = new Thread() {
							public void run() {
								handle(socket, api);
							}
						};
						handler.setDaemon(true);
						handler.start();
					} catch (IOException e) {
						if (!server.isClosed()) {
							logger.warn("accept failed", e);
						}
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	protected void handle(Socket socket, boolean api) {
		try {
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
				int colon = header.indexOf(':');
				if (colon > 0) {
					headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
				}
			}
			byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
			for (int read = 0; read < body.length; ) {
				int n = in.read(body, read, body.length - read);
				if (n < 0) {
					throw new EOFException("request body cut short");
				}
				read += n;
			}
			String path = request.length > 1 ? request[1].replaceFirst("\\?.*", "") : "/";
			Reply reply;
			if (api && path.startsWith("/spring/")) {
				reply = provider.answer(request[0], path.substring("/spring".length()), headers.get("authorization"), body);
			} else if (api && path.startsWith("/updates/") && updateFolder != null) {
				reply = fileReply(new File(updateFolder, decode(path.substring("/updates/".length()))), null);
			} else if (!api && path.startsWith("/files/")) {
				String[] parts = path.substring("/files/".length()).split("/", 2);
				File file = parts.length == 2 ? provider.getDeliveryFile(parts[0], decode(parts[1])) : null;
				reply = file == null ? new Reply(404) : fileReply(file, headers.get("range"));
				reply.pause = Long.parseLong(String.valueOf(provider.get("filePause")).replace("null", "0").trim());
			} else {
				reply = new Reply(404);
			}
			logger.info(request[0] + " " + request[1] + " -> " + reply.status);
			reply.write(socket.getOutputStream(), "HEAD".equals(request[0]));
		} catch (Exception e) {
			logger.debug("connection ended: " + e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	protected static String decode(String path) throws IOException {
		StringBuilder decoded = new StringBuilder();
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				throw new IOException("no parent paths");
			}
			decoded.append(decoded.length() > 0 ? "/" : "").append(URLDecoder.decode(part, "UTF-8"));
		}
		return decoded.toString();
	}

	protected static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new EOFException("connection closed");
			}
			line.write(c);
		}
		return line.toString("ISO-8859-1").replaceFirst("\r$", "");
	}

	/** A whole file (200), or from the first byte of a "bytes=N-" or "bytes=N-M" range (206). */
	protected static Reply fileReply(File file, String range) {
		if (!file.isFile()) {
			return new Reply(404);
		}
		Reply reply = new Reply(200);
		reply.file = file;
		reply.from = 0;
		reply.to = file.length();
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring("bytes=".length()).split("-", -1);
			reply.from = Long.parseLong(bounds[0].trim());
			if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
				reply.to = Math.min(reply.to, Long.parseLong(bounds[1].trim()) + 1);
			}
			if (reply.from >= reply.to && file.length() > 0) {
				reply = new Reply(416);
				reply.headers.put("Content-Range", "bytes */" + file.length());
				return reply;
			}
			reply.status = 206;
			reply.headers.put("Content-Range", "bytes " + reply.from + "-" + (reply.to - 1) + "/" + file.length());
		}
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		reply.headers.put("Last-Modified", httpDate.format(new Date(file.lastModified())));
		reply.contentType = "application/octet-stream";
		return reply;
	}

	/** One answer: status, headers in the case given, and a body of bytes or a file range. */
	public static class Reply {
		int status;
		String contentType;
		byte[] body = new byte[0];
		File file;
		long from, to, pause;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status) {
			this.status = status;
		}

		Reply(String contentType, byte[] body) {
			this(200);
			this.contentType = contentType;
			this.body = body;
		}

		void write(OutputStream out, boolean head) throws IOException {
			long length = file != null ? to - from : body.length;
			StringBuilder text = new StringBuilder("HTTP/1.1 " + status + " " + reason() + "\r\n");
			if (contentType != null) {
				text.append("Content-Type: ").append(contentType).append("\r\n");
			}
			for (Map.Entry<String, String> header : headers.entrySet()) {
				text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			if (status != 204) {
				text.append("Content-Length: ").append(length).append("\r\n");
			}
			text.append("Connection: close\r\n\r\n");
			out.write(text.toString().getBytes("ISO-8859-1"));
			if (!head && file != null) {
				try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
					input.seek(from);
					byte[] buffer = new byte[65536];
					for (long left = length; left > 0; ) {
						int n = input.read(buffer, 0, (int) Math.min(buffer.length, left));
						if (n < 0) {
							break;
						}
						out.write(buffer, 0, n);
						left -= n;
						if (pause > 0) {
							out.flush();
							try {
								Thread.sleep(pause);
							} catch (InterruptedException e) {
								throw new IOException(e);
							}
						}
					}
				}
			} else if (!head) {
				out.write(body);
			}
			out.flush();
		}

		String reason() {
			switch (status) {
				case 200: return "OK";
				case 204: return "No Content";
				case 206: return "Partial Content";
				case 400: return "Bad Request";
				case 401: return "Unauthorized";
				case 403: return "Forbidden";
				case 416: return "Range Not Satisfiable";
				default: return "Not Found";
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: ProviderServer DATA_FILE [UPDATE_FOLDER]");
			System.exit(2);
		}
		BasicConfigurator.configure();
		ProviderServer server = new ProviderServer(new File(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("provider " + server.getUrl() + "  updates " + server.getUrl() + "/updates/  files " + server.getFileUrl());
		System.out.println("type key=value lines to change the state (key= removes it)");
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			int equals = line.indexOf('=');
			if (equals > 0) {
				server.provider.set(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				System.out.println("set " + line.trim());
			}
		}
		// standard input closed: keep serving until the process is stopped
		Thread.currentThread().join();
	}
}
