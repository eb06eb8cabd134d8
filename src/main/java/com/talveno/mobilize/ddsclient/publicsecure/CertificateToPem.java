/*
 * Builds a PEM text block from a certificate's DER encoding. The Base64 text is written in lines
 * of at most 64 characters, each ending in a newline, between the BEGIN and END lines; the END
 * line has no trailing newline.
 */
package com.talveno.mobilize.ddsclient.publicsecure;

import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;

public class CertificateToPem {

	protected final static String header = "-----BEGIN CERTIFICATE-----\n";
	protected final static String footer = "-----END CERTIFICATE-----";

	/**
	 * Converts a certificate to a PEM encoded string.
	 */
	public static String certificateToPem(X509Certificate cert) throws Exception
	{
		StringBuffer certBuffer = new StringBuffer(header);		
		byte[] encoded = null;
		int nLength = 0, nPos = 0;

		encoded = Base64.encode(cert.getEncoded());
		nLength = encoded.length;
		for (nPos = 0; nPos < nLength; nPos += 64) {
			// The last line takes whatever is left: 1000 encoded characters give 15 full lines and
			// one line of 40.
			if ((nPos + 64) > nLength)
				certBuffer.append(new String(encoded, nPos, nLength - nPos));
			else
				certBuffer.append(new String(encoded, nPos, 64));
			certBuffer.append("\n");
		}
		certBuffer.append(footer);

		return certBuffer.toString();
	}
}
