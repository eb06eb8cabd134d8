// Stand-in: makes the keys and certificates that the stand-in control service and its clients use, at run time.
package standin.controlservice;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;

/**
 * One certificate authority and the certificates it issues.
 */
public class Pki {
	private static final SecureRandom RANDOM = new SecureRandom();
	public final KeyPair caKeys;
	public final X509Certificate caCert;

	public Pki(String caName) throws Exception {
		caKeys = newKeys();
		caCert = sign("O=Stand-in,CN=" + caName, caKeys.getPublic(), true);
	}

	public static KeyPair newKeys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	/** A certificate for the key, signed by this CA, valid for a day. */
	public X509Certificate sign(String dn, PublicKey key, boolean ca) throws Exception {
		Date now = new Date();
		X500Name issuer = caCert == null ? new X500Name(dn) : X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L), new X500Name(dn), key);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	/** A TLS context that presents the key with its chain and trusts the given CA's certificates. */
	public static SSLContext context(PrivateKey key, X509Certificate[] chain, X509Certificate trusted) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("key", key, "pw".toCharArray(), chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("ca", trusted);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	public static String pem(X509Certificate cert) throws Exception {
		StringWriter sw = new StringWriter();
		JcaPEMWriter w = new JcaPEMWriter(sw);
		w.writeObject(cert);
		w.close();
		return sw.toString();
	}

	/** Writes a client's security folder: dds.key (PKCS#8 PEM), dds.crt (chain), trusted_cas.pem. */
	public static void writeClientFolder(File dir, PrivateKey key, X509Certificate[] chain, X509Certificate... trusted) throws Exception {
		dir.mkdirs();
		StringWriter sw = new StringWriter();
		JcaPEMWriter w = new JcaPEMWriter(sw);
		w.writeObject(new PemObject("PRIVATE KEY", key.getEncoded()));
		w.close();
		write(new File(dir, "dds.key"), sw.toString());
		StringBuilder sb = new StringBuilder();
		for (X509Certificate c : chain)
			sb.append(pem(c));
		write(new File(dir, "dds.crt"), sb.toString());
		sb.setLength(0);
		for (X509Certificate c : trusted)
			sb.append(pem(c));
		write(new File(dir, "trusted_cas.pem"), sb.toString());
	}

	public static void write(File file, String text) throws Exception {
		Writer w = Files.newBufferedWriter(file.toPath(), Charset.forName("UTF-8"));
		w.write(text);
		w.close();
	}
}
