/*
 * Declares read access to local signing keys, trusted CA certificates as objects or PEM strings,
 * the local certificate and its chain, and two CA-related certificates or chains; each method may
 * throw any exception.
 */
package com.talveno.mobilize.ddsclient.publicsecure;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public interface KeyStoreAccess {
	public PrivateKey getSigningKey() throws Exception;
	public PrivateKey getRootSigningKey() throws Exception;
	public List<X509Certificate> getTrustedCACertificates( ) throws Exception;
	public List<String> getTrustedCACertificatesPEM( ) throws Exception;
	public List<X509Certificate> getPublicKeyChain( ) throws Exception;
	public X509Certificate getPublicKey( ) throws Exception;
	public X509Certificate getManagerCACertifcate( ) throws Exception;
	public List<X509Certificate> getLocalAgentCertSigningChain( ) throws Exception;
}
