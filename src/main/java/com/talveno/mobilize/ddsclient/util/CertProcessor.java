package com.talveno.mobilize.ddsclient.util;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Reads an X.509 certificate (PEM or DER text) and gives its names in the PC's form
 * (/O=org/OU=unit/CN=name) and its SHA-1 fingerprint (AB:CD:...).
 */
public class CertProcessor {
	private String strCert;
	private X509Certificate cert;

	/** The text is read on first use, so a bad certificate fails there. */
	public CertProcessor(String strCert) {
		this.strCert = strCert;
	}

	public CertProcessor(X509Certificate cert) {
		this.cert = cert;
	}

	public X509Certificate getCertificate() throws Exception {
		if (cert == null) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(strCert.trim().getBytes("ISO-8859-1")));
		}
		return cert;
	}

	public String getDN() throws Exception {
		return toSlashForm(getCertificate().getSubjectX500Principal());
	}

	public String getIssuerDN() throws Exception {
		return toSlashForm(getCertificate().getIssuerX500Principal());
	}

	public String getSHA1FingerPrint() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(getCertificate().getEncoded());
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			if (sb.length() > 0)
				sb.append(':');
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** true while the certificate is inside its validity period */
	public static boolean isValid(X509Certificate cert) {
		try {
			cert.checkValidity();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static String toSlashForm(X500Principal principal) throws Exception {
		String rfc2253 = principal.getName(X500Principal.RFC2253,
				Collections.singletonMap("1.2.840.113549.1.9.1", "emailAddress"));
		StringBuilder sb = new StringBuilder();
		// getRdns lists the most significant name first
		for (Rdn rdn : new LdapName(rfc2253).getRdns())
			sb.append('/').append(rdn.getType()).append('=').append(rdn.getValue());
		return sb.toString();
	}
}
