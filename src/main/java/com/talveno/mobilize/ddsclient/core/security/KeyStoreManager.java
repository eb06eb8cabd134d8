package com.talveno.mobilize.ddsclient.core.security;

import com.talveno.mobilize.ddsclient.connection.Port;
import com.talveno.mobilize.ddsclient.publicsecure.KeyStoreAccess;
import com.talveno.mobilize.ddsclient.publicsecure.SecurityAccess;
import com.talveno.mobilize.ddsclient.util.DCLogger;
import com.talveno.mobilize.ddsclient.util.DdsConfigLoader;

import java.io.File;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the client's SSL context from the configured security directory: dds.key (the private
 * key, PKCS#8 PEM), dds.crt (its certificate chain, own certificate first) and trusted_cas.pem
 * (the CAs whose servers are trusted). A handshake run with certificate validation off (see
 * {@link Port#isValidating()}) accepts any server certificate.
 */
public class KeyStoreManager implements SecurityAccess {
	public static final String KEY_FILE = "dds.key";
	public static final String CERT_FILE = "dds.crt";
	public static final String TRUSTED_CAS_FILE = "trusted_cas.pem";
	private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z ]+)-----[^-]*-----END \\1-----");
	private static final char[] KEY_PWD = "DdspcKeyPwd".toCharArray();

	private static KeyStoreManager instance = new KeyStoreManager();

	private SSLContextProxy proxy;
	private SSLContext sslContext;

	public static KeyStoreManager instance() {
		return instance;
	}

	public synchronized KeyStoreAccess getKeyStoreAccess() throws Exception {
		getSSLContext();
		return proxy;
	}

	public synchronized SSLContext getSSLContext() throws Exception {
		if (sslContext != null)
			return sslContext;

		String securityDir = DdsConfigLoader.instance().getSecurityDir();
		if (securityDir == null)
			throw new Exception("no security directory is configured");
		SSLContextProxy loaded = new SSLContextProxy();
		for (String pem : readPems(new File(securityDir, KEY_FILE)))
			loaded.setPemPrivKey(pem);
		for (String pem : readPems(new File(securityDir, CERT_FILE)))
			loaded.addPubKeyCertChain(pem);
		for (String pem : readPems(new File(securityDir, TRUSTED_CAS_FILE)))
			loaded.addTrustedCA(pem);
		loaded.getSSLContext();
		if (!loaded.isKeyValid())
			throw new Exception("the key or its certificate chain in " + securityDir + " is missing or expired");

		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		ks.setKeyEntry("DdspcKey", loaded.getSigningKey(), KEY_PWD, loaded.getPublicKeyChain().toArray(new X509Certificate[0]));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_PWD);

		KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
		ts.load(null, null);
		int index = 0;
		for (X509Certificate ca : loaded.getTrustedCACertificates())
			ts.setCertificateEntry("TrustedCA_" + (++index), ca);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);

		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), new TrustManager[] {new ValidationSwitch((X509TrustManager) tmf.getTrustManagers()[0])}, null);
		DCLogger.debug(getClass(), "SSL context loaded from " + securityDir + " with " + index + " trusted CAs");
		proxy = loaded;
		sslContext = ctx;
		return ctx;
	}

	private static List<String> readPems(File file) throws Exception {
		List<String> pems = new ArrayList<String>();
		Matcher m = PEM.matcher(new String(Files.readAllBytes(file.toPath()), Charset.forName("US-ASCII")));
		while (m.find())
			pems.add(m.group());
		return pems;
	}

	/** Checks servers with the trusted CAs unless the running handshake does not validate. */
	private static class ValidationSwitch extends X509ExtendedTrustManager {
		private final X509TrustManager trusted;

		ValidationSwitch(X509TrustManager trusted) {
			this.trusted = trusted;
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (Port.isValidating())
				trusted.checkServerTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			checkServerTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			checkServerTrusted(chain, authType);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			trusted.checkClientTrusted(chain, authType);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
			trusted.checkClientTrusted(chain, authType);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
			trusted.checkClientTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return trusted.getAcceptedIssuers();
		}
	}
}
