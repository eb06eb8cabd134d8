/*
 * Opens HTTPS connections for a thick client and builds the REST URLs it calls on a server. init
 * must run first: it creates the trust-store file when missing, loads it into the shared
 * trustStore field, points the JVM trust-store properties at it and builds the hostname verifier.
 * connect then applies proxy system properties read from the ConfigurationService and attaches a
 * per-connection trust manager that checks server chains against trustStore, optionally saving
 * unknown certificates. sendApiRequest sends a GET or POST on such a connection and parses the
 * JSON reply into a Map. The URL getters join the server URL, "/spring", an optional
 * "/rest/v<version>" segment and path templates from Messages.
 */
package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.ConfigurationService;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.ProxyConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64Encoder;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Instances keep mutable state in trustStore, which several methods reload from the file in place.
 * connect also changes JVM-wide system properties and the default Authenticator, so its effects
 * reach every other connection in the same JVM.
 */
public class HttpsServiceImpl implements HttpsService {
	
	protected static final Logger logger = Logger.getLogger(HttpsServiceImpl.class);

	/**
	 * Both timeouts are in milliseconds (30000 is 30 seconds), and connect applies them to every
	 * connection it opens.
	 */
	public static final int HTTP_CONNECTION_TIMEOUT = 30000;
	public static final int HTTP_READ_TIMEOUT = 30000;
	
	/**
	 * Injected through setConfigurationService and null until then; initProxy and
	 * initProxyAuthentication dereference it, so connect throws NullPointerException if it was
	 * never set.
	 */
	protected ConfigurationService configurationService = null;
	
	/**
	 * Built by init; while it is still null, connect leaves the connection's default hostname
	 * verifier in place.
	 */
	protected HostnameVerifier allHostsValidHostnameVerifier = null;
	/**
	 * In-memory copy of the trust-store file, keyed by certificate subject DN.
	 * addCertificatesToTrustStore and the host-certificate check reload it from disk before use,
	 * while PKIX validation and isPeerCertificateInTrustStore read it as it is.
	 */
	protected KeyStore trustStore = null;
	
	/**
	 * Appended to every server URL; REST_API_PATH goes in front of the version, so server S with
	 * API version "2" gives S + "/spring/rest/v2".
	 */
	protected String SPRING_SERVLET_PATH = "/spring";
	protected String REST_API_PATH = "/rest";
	
	public HttpsServiceImpl() {
		super();
	}
	
	/**
	 * Logs and rethrows any failure, so a caller sees the original exception. trustStore is
	 * assigned before createTrustStoreFile runs because that path ends in
	 * addCertificatesToTrustStore, which loads into this field.
	 */
	@Override
	public void init() throws Exception {
		try {
			// lets create/update the trust store
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			// Path and password come from ThickClient, the same source every method here uses for
			// the same file.
			String trustStorePath = ThickClient.getTrustStoreFilePath();
			String trustStorePassword = ThickClient.getTrustStorePassword();
			
			File trustStoreFile = new File(trustStorePath);
			// The file must exist before the load below, otherwise FileInputStream throws
			// FileNotFoundException.
			if (!trustStoreFile.exists()) {
				createTrustStoreFile(trustStorePath, trustStorePassword);
			}
			
			try (FileInputStream trustStoreInputStream = new FileInputStream(trustStorePath)) {
				trustStore.load(trustStoreInputStream, trustStorePassword.toCharArray());
			}
			// Points code that relies on the JVM's default SSL trust settings at the same file
			// this class maintains.
			System.setProperty("javax.net.ssl.trustStore", trustStorePath);
			System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
			
			// Captures the verifier in place at init time, so a later change to the JVM default is
			// not seen by this verifier.
			final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			this.allHostsValidHostnameVerifier = new HostnameVerifier() {
		  		@Override
		  		public boolean verify(String hostname, SSLSession session) {
		  			// A host passes the standard name check, or, failing that, passes when its
		  			// leaf certificate is stored unchanged in the trust store.
		  			if (defaultHostnameVerifier.verify(hostname, session)) {
		  				return true;
		  			}
		  			return isPeerCertificateInTrustStore(session);
		  		}
			};						
			
		} catch (Exception e) {
			logger.error("Error initialising https", e);
			throw e;
		}
	}
	   
	/**
	 * Takes the leaf certificate (index 0) and looks it up under its subject DN, the same alias
	 * addCertificatesToTrustStore writes. It returns true only when the stored entry equals the
	 * peer certificate. Any exception, such as an unverified peer, yields false.
	 */
	private boolean isPeerCertificateInTrustStore(SSLSession session) {
		try {
			Certificate[] peerCertificates = session.getPeerCertificates();
			if (peerCertificates == null || peerCertificates.length == 0 || !(peerCertificates[0] instanceof X509Certificate)) {
				return false;
			}
			X509Certificate peerCertificate = (X509Certificate) peerCertificates[0];
			Certificate storedCertificate = trustStore.getCertificate(peerCertificate.getSubjectX500Principal().getName());
			return peerCertificate.equals(storedCertificate);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sends no credentials and passes acceptCert false, so a server whose chain fails both
	 * trust-store checks makes the handshake fail.
	 */
	@Override
	public HttpsURLConnection connect(String urlString) throws Exception {
		return connect(urlString, null, null, false);
	}
	
	/**
	 * Steps run in order: proxy properties are set before the URL is logged and opened, so the
	 * logged selection matches what the connection will use. new URI throws for a malformed
	 * string, and the cast fails with ClassCastException for a non-https URL. The connection is
	 * returned unconnected, so the handshake, and with it checkServerTrusted, runs on the caller's
	 * first I/O call.
	 */
	@Override
	public HttpsURLConnection connect(String urlString, String userName, String password, boolean acceptCert) throws Exception {
		
		// init proxy settings
		initProxy();
		
		// log the proxies the JVM will select for this url
		logger.debug("will connect to the url: " + urlString + " with the following proxy settings: " + ProxySelector.getDefault().select(new URI(urlString)).toString());
		
		// create url connection and set timeouts
		URL url = new URL(urlString);
		HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
		// Without these, connecting to or reading from an unresponsive server can block without
		// limit.
		httpsURLConnection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
		httpsURLConnection.setReadTimeout(HTTP_READ_TIMEOUT);

		// trust server certs that validate against the trust store; unknown certs are only
		// accepted (and added to the trust store) when acceptCert is set
		TrustManager[] trustManager = {
			new X509TrustManager() {
	            public X509Certificate[] getAcceptedIssuers() {return null;}
	            public void checkClientTrusted(X509Certificate[] certs, String authType) {}
	            // Called during the handshake with the server chain. It passes when
	            // validateCertificatesBasedOnTrustStore accepts the chain, and otherwise only when
	            // acceptCert is true and saving the chain succeeds.
	            public void checkServerTrusted(X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
	            	if (!validateCertificatesBasedOnTrustStore(certs)) {
		            	if (!acceptCert) {
		            		// Throwing aborts the handshake, so the caller's first I/O on the
		            		// connection fails.
		            		throw new CertificateException();
		            	}
	            		
		            	// Any error while saving becomes a CertificateException, so the connection
		            	// never proceeds with a chain that was accepted but not stored.
		            	try {
		            		// the caller has accepted the certs, so store them in the trust store
		            		addCertificatesToTrustStore(new ArrayList<Certificate>(Arrays.asList(certs)));
		            	} catch (Exception e) {
		                	// catch any exceptions
		            		throw new CertificateException();
		            	}	            		
	            	}
	            }
			}
		};
        // A fresh context per call, holding only the trust manager above and no key managers, so
        // no client certificate is offered.
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustManager, new SecureRandom());        
        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();	   
        if (sslSocketFactory != null) {
        	httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
        }
        
        // verify the host name, also accepting servers whose own certificate is stored in the trust store
        if (allHostsValidHostnameVerifier != null) {
	        httpsURLConnection.setHostnameVerifier(allHostsValidHostnameVerifier);
        }

		// set basic auth credentials if provided
		if ((userName != null) && (userName.length() > 0)) {
			if ((password != null) && (password.length() > 0)) {
				httpsURLConnection.setRequestProperty ("Authorization", getBasicAuthenticationCredentials(userName, password));
			}
		}
		
		// set auth to none by default
        Authenticator.setDefault(
        	new Authenticator() {
        		// Resetting the JVM-wide default on every connect stops credentials from an
        		// earlier manual-proxy setup from persisting. Returning null offers no credentials
        		// to any challenge until initProxyAuthentication replaces this authenticator.
        		@Override
        		protected PasswordAuthentication getPasswordAuthentication() {
       				return null;
        		}
        	}
        );

        // handle proxy auth if required
 		initProxyAuthentication();
		
		return httpsURLConnection;
	}

	/**
	 * Runs on every connect. SYSTEM_PROXY sets useSystemProxies to true with no manual properties.
	 * MANUAL_PROXY writes host and port properties and sets the flag to false. Any other setting,
	 * null included, leaves no manual properties and the flag false.
	 */
	public void initProxy() {
		
		// first assume system proxies not used
		boolean useSystemProxies = false;
		
		// first reset manual proxies as we may switch from a manual proxy config to system proxies or pac etc. 
		clearManualProxySettings();

		// now re/init proxy config
		ProxyConfiguration proxyConfiguration = configurationService.getProxyConfiguration();
		ProxyConfiguration.ProxySetting proxySetting = proxyConfiguration.getProxySetting();
		if (proxySetting == ProxyConfiguration.ProxySetting.SYSTEM_PROXY) {
			useSystemProxies = true;
		} else if (proxySetting == ProxyConfiguration.ProxySetting.MANUAL_PROXY) {
			// init manual proxies
			setManualProxySettings(proxyConfiguration);
		}
        // Written on every call, so switching away from SYSTEM_PROXY turns the flag back off.
        System.setProperty("java.net.useSystemProxies", String.valueOf(useSystemProxies));
	}
	
	/**
	 * SOCKS writes only the socks properties. HTTP writes the same host and port to both the http
	 * and https properties, so https URLs also go through it. For example, server "proxy" on port
	 * 8080 sets all four to "proxy" and "8080". Other types write nothing.
	 */
	protected void setManualProxySettings(ProxyConfiguration proxyConfiguration) {
		if (proxyConfiguration.getType().equals(Proxy.Type.SOCKS)) {
	        System.setProperty("socksProxyHost", proxyConfiguration.getServer());
	        System.setProperty("socksProxyPort", String.valueOf(proxyConfiguration.getPort()));
		} else if (proxyConfiguration.getType().equals(Proxy.Type.HTTP)) {
	        System.setProperty("http.proxyHost", proxyConfiguration.getServer());
	        System.setProperty("http.proxyPort", String.valueOf(proxyConfiguration.getPort()));
	        System.setProperty("https.proxyHost", proxyConfiguration.getServer());
	        System.setProperty("https.proxyPort", String.valueOf(proxyConfiguration.getPort()));
		}
	}
	
	/**
	 * Clears exactly the six keys setManualProxySettings can write, so none survive a change of
	 * proxy type or setting.
	 */
	protected void clearManualProxySettings() {
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
	}
  
	/**
	 * Replaces the no-op authenticator from connect only for an authenticated manual proxy.
	 * Username and password are read from the captured configuration each time a challenge
	 * arrives, so a null password throws at that point rather than here.
	 */
	protected void initProxyAuthentication() throws Exception {
		ProxyConfiguration proxyConfiguration = configurationService.getProxyConfiguration();
		if (proxyConfiguration.getProxySetting() == ProxyConfiguration.ProxySetting.MANUAL_PROXY) {
			if (proxyConfiguration.getIsAuthenticated()) {
				Authenticator.setDefault(
						new Authenticator() {
							@Override
							protected PasswordAuthentication getPasswordAuthentication() {
								return new PasswordAuthentication(proxyConfiguration.getUsername(), proxyConfiguration.getPassword().toCharArray());
							}
						}
				);		
			}
		} 	
	}
	
	/**
	 * Encodes the UTF-8 bytes of "user:password" as Base64 into a buffer and prefixes "Basic ".
	 * Base64 output is ASCII, so the default-charset toString gives the same text on any platform.
	 */
	protected String getBasicAuthenticationCredentials(String userName, String password) throws Exception {
		byte[] userNameAndPasswordBytes = (userName + ":" + password).getBytes("UTF-8");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		(new Base64Encoder()).encode(userNameAndPasswordBytes, 0, userNameAndPasswordBytes.length, baos);
		return "Basic " + baos.toString();
	}
	
	/**
	 * Reloads the file first so entries already on disk survive the rewrite. Each certificate is
	 * stored under its subject DN, and only when none is stored there or the stored one differs; a
	 * different certificate with the same subject replaces the old entry. A non-X.509 certificate
	 * throws ClassCastException, which is logged and rethrown, and an empty list only reloads.
	 */
	@Override
	public void addCertificatesToTrustStore(List<Certificate> certificates) throws Exception {
		
		FileOutputStream fileOutputStream = null;
		
		String trustStorePath = ThickClient.getTrustStoreFilePath();
		String trustStorePassword = ThickClient.getTrustStorePassword();
		try {
			
			// load in the current trust store
			try (FileInputStream trustStoreInputStream = new FileInputStream(trustStorePath)) {
				trustStore.load(trustStoreInputStream, trustStorePassword.toCharArray());
			}

			// now read through each certificate provided and add it to the trust store if it has changed...				
			for (Certificate certificate: certificates) {
				
				boolean addCertificateToTrustStore = false;
				
				// This alias scheme is shared with isPeerCertificateInTrustStore and the
				// host-certificate check, which look certificates up the same way.
				String certificateEntryAlias = ((X509Certificate) certificate).getSubjectX500Principal().getName();
				X509Certificate currentlyStoredCertificate = (X509Certificate)trustStore.getCertificate(certificateEntryAlias);				
				
				if (currentlyStoredCertificate == null) {
					addCertificateToTrustStore = true;
				} else {
					if (currentlyStoredCertificate != null) {
						if (!currentlyStoredCertificate.equals(certificate)) {
							addCertificateToTrustStore = true;
						}
					}
				}
			
				// Each changed certificate rewrites the whole file, so entries written before a
				// later failure stay on disk.
				if (addCertificateToTrustStore) {
					trustStore.setCertificateEntry(certificateEntryAlias, certificate);
					fileOutputStream = new FileOutputStream(trustStorePath);
					trustStore.store(fileOutputStream, trustStorePassword.toCharArray());
					fileOutputStream.close();
				}
			}
			
		} catch (Exception e) {
			logger.error("Error adding certificates to trust store", e);
			throw e;
		} finally {
			// Closes the stream if store threw before the close in the loop.
			if (fileOutputStream != null) {
				try {fileOutputStream.close();} catch (IOException e) {}
			}
		}		
	}

	/**
	 * Builds the store in a local KeyStore that shadows the field, writes it with the application
	 * password, then adds the two embedded certificates through addCertificatesToTrustStore, which
	 * reloads the file into the field.
	 */
	protected void createTrustStoreFile(String trustStorePath, String trustStorePassword) throws Exception {
		
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			// try to initialise the JSE trust store first
			boolean loadedJreTrustStore = false;
			// Without java.home, or when the JRE store cannot be read, the loaded flag stays false
			// and an empty store is used instead.
			if (System.getProperty("java.home") != null) {
				try {
					String jreTrustStorePath = System.getProperty("java.home") + "/lib/security/cacerts";
					String jreTrustStorePassword = "changeit";
					fileInputStream = new FileInputStream(jreTrustStorePath);
					trustStore.load(fileInputStream, jreTrustStorePassword.toCharArray());
					loadedJreTrustStore=true;
				} catch (Exception e) {
					// just catch this incase there is a problem loading the jre trust store file
				}
			}
			if (!loadedJreTrustStore) {
				// Loading from a null stream initialises an empty keystore, which store requires
				// before it can write.
				trustStore.load(null, trustStorePassword.toCharArray());
			}
			fileOutputStream = new FileOutputStream(trustStorePath);
			trustStore.store(fileOutputStream, trustStorePassword.toCharArray());
			
			// add the comodo root and intermediate certs
			addComodoCertsToTruststore();			

			
		} catch (Exception e) {
			logger.error("Error creating trust store", e);
			throw e;
		} finally {
			if (fileInputStream != null) {
				try {fileInputStream.close();} catch (IOException e) {}
			}
			if (fileOutputStream != null) {
				try {fileOutputStream.close();} catch (IOException e) {}
			}
		}		
	}

	/**
	 * Parses the two PEM certificates embedded as strings with an X.509 CertificateFactory and
	 * passes them on. Only those not already stored identically under their subject DN are
	 * written. A parse error throws CertificateException to the caller.
	 */
	protected void addComodoCertsToTruststore() throws Exception {
		
		String comodoRootCertString = 
				"-----BEGIN CERTIFICATE-----\n" +
				"MIIEHTCCAwWgAwIBAgIQToEtioJl4AsC7j41AkblPTANBgkqhkiG9w0BAQUFADCB" +
				"gTELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4G" +
				"A1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxJzAlBgNV" +
				"BAMTHkNPTU9ETyBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAeFw0wNjEyMDEwMDAw" +
				"MDBaFw0yOTEyMzEyMzU5NTlaMIGBMQswCQYDVQQGEwJHQjEbMBkGA1UECBMSR3Jl" +
				"YXRlciBNYW5jaGVzdGVyMRAwDgYDVQQHEwdTYWxmb3JkMRowGAYDVQQKExFDT01P" +
				"RE8gQ0EgTGltaXRlZDEnMCUGA1UEAxMeQ09NT0RPIENlcnRpZmljYXRpb24gQXV0" +
				"aG9yaXR5MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0ECLi3LjkRv3" +
				"UcEbVASY06m/weaKXTuH+7uIzg3jLz8GlvCiKVCZrts7oVewdFFxze1CkU1B/qnI" +
				"2GqGd0S7WWaXUF601CxwRM/aN5VCaTwwxHGzUvAhTaHYujl8HJ6jJJ3ygxaYqhZ8" +
				"Q5sVW7euNJH+1GImGEaaP+vB+fGQV+useg2L23IwambV4EajcNxo2f8ESIl33rXp" +
				"+2dtQem8Ob0y2WIC8bGoPW43nOIv4tOiJovGuFVDiOEjPqXSJDlqR6sA1KGzqSX+" +
				"DT+nHbrTUcELpNqsOO9VUCQFZUaTNE8tja3G1CEZ0o7KBWFxB3NH5YoZEr0ETc5O" +
				"nKVIrLsm9wIDAQABo4GOMIGLMB0GA1UdDgQWBBQLWOWLxkwVN6RAqTCpIb5HNlpW" +
				"/zAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0TAQH/BAUwAwEB/zBJBgNVHR8EQjBAMD6g" +
				"PKA6hjhodHRwOi8vY3JsLmNvbW9kb2NhLmNvbS9DT01PRE9DZXJ0aWZpY2F0aW9u" +
				"QXV0aG9yaXR5LmNybDANBgkqhkiG9w0BAQUFAAOCAQEAPpiem/Yb6dc5t3iuHXIY" +
				"SdOH5EOC6z/JqvWote9VfCFSZfnVDeFs9D6Mk3ORLgLETgdxb8CPOGEIqB6BCsAv" +
				"IC9Bi5HcSEW88cbeunZrM8gALTFGTO3nnc+IlP8zwFboJIYmuNg4ON8qa90SzMc/" +
				"RxdMosIGlgnW2/4/PEZB31jiVg88O8EckzXZOFKs7sjsLjBOlDW0JB9LeGna8gI4" +
				"zJVSk/BwJVmcIGfE7vmLV2H0knZ9P4SNVbfo5azV8fUZVqZa+5Acr5Pr5RzUZ5dd" +
				"BA6+C4OmF4O5MBKgxTMVBbkN+8cFduPYSo38NBejxiEovjBFMR7HeL5YYTisO+IB" +
				"ZQ==\n" +
				"-----END CERTIFICATE-----";
		
		String comodoEssentialCertString = 
				"-----BEGIN CERTIFICATE-----\n" +
				"MIIFAzCCA+ugAwIBAgIQGLLLuqME8aAPwfLzJkYqSjANBgkqhkiG9w0BAQUFADCB" +
				"gTELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4G" +
				"A1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxJzAlBgNV" +
				"BAMTHkNPTU9ETyBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAeFw0wNjEyMDEwMDAw" +
				"MDBaFw0xOTEyMzEyMzU5NTlaMHIxCzAJBgNVBAYTAkdCMRswGQYDVQQIExJHcmVh" +
				"dGVyIE1hbmNoZXN0ZXIxEDAOBgNVBAcTB1NhbGZvcmQxGjAYBgNVBAoTEUNPTU9E" +
				"TyBDQSBMaW1pdGVkMRgwFgYDVQQDEw9Fc3NlbnRpYWxTU0wgQ0EwggEiMA0GCSqG" +
				"SIb3DQEBAQUAA4IBDwAwggEKAoIBAQCt8AiwcsargxIxF3CJhakgEtSYau2A1NHf" +
				"5I5ZLdOWIY120j8YC0YZYwvHIPPlC92AGvFaoL0dds23Izp0XmEbdaqb1IX04XiR" +
				"0y3hr/yYLgbSeT1awB8hLRyuIVPGOqchfr7tZ291HRqfalsGs2rjsQuqag7nbWzD" +
				"ypWMN84hHzWQfdvaGlyoiBSyD8gSIF/F03/o4Tjg27z5H6Gq1huQByH6RSRQXScq" +
				"oChBRVt9vKCiL6qbfltTxfEFFld+Edc7tNkBdtzffRDPUanlOPJ7FAB1WfnwWdsX" +
				"Pvev5gItpHnBXaIcw5rIp6gLSApqLn8tl2X2xQScRMiZln5+pN0vAgMBAAGjggGD" +
				"MIIBfzAfBgNVHSMEGDAWgBQLWOWLxkwVN6RAqTCpIb5HNlpW/zAdBgNVHQ4EFgQU" +
				"2svqrVsIXcz//CZUzknlVcY49PgwDgYDVR0PAQH/BAQDAgEGMBIGA1UdEwEB/wQI" +
				"MAYBAf8CAQAwIAYDVR0lBBkwFwYKKwYBBAGCNwoDAwYJYIZIAYb4QgQBMD4GA1Ud" +
				"IAQ3MDUwMwYEVR0gADArMCkGCCsGAQUFBwIBFh1odHRwczovL3NlY3VyZS5jb21v" +
				"ZG8uY29tL0NQUzBJBgNVHR8EQjBAMD6gPKA6hjhodHRwOi8vY3JsLmNvbW9kb2Nh" +
				"LmNvbS9DT01PRE9DZXJ0aWZpY2F0aW9uQXV0aG9yaXR5LmNybDBsBggrBgEFBQcB" +
				"AQRgMF4wNgYIKwYBBQUHMAKGKmh0dHA6Ly9jcnQuY29tb2RvY2EuY29tL0NvbW9k" +
				"b1VUTlNHQ0NBLmNydDAkBggrBgEFBQcwAYYYaHR0cDovL29jc3AuY29tb2RvY2Eu" +
				"Y29tMA0GCSqGSIb3DQEBBQUAA4IBAQAtlzR6QDLqcJcvgTtLeRJ3rvuq1xqo2l/z" +
				"odueTZbLN3qo6u6bldudu+Ennv1F7Q5Slqz0J790qpL0pcRDAB8OtXj5isWMcL2a" +
				"ejGjKdBZa0wztSz4iw+SY1dWrCRnilsvKcKxudokxeRiDn55w/65g+onO7wdQ7Vu" +
				"F6r7yJiIatnyfKH2cboZT7g440LX8NqxwCPf3dfxp+0Jj1agq8MLy6SSgIGSH6lv" +
				"+Wwz3D5XxqfyH8wqfOQsTEZf6/Nh9yvENZ+NWPU6g0QO2JOsTGvMd/QDzczc4BxL" +
				"XSXaPV7Od4rhPsbXlM1wSTz/Dr0ISKvlUhQVnQ6cGodWaK2cCQBk\n" +
				"-----END CERTIFICATE-----";
				
		// The factory reads PEM text including its BEGIN and END lines, so the strings can be
		// passed as bytes unchanged.
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		
		// add stuff to list
		List<Certificate> comodoCerts = new ArrayList<Certificate>();
		comodoCerts.add(certFactory.generateCertificate(new ByteArrayInputStream(comodoRootCertString.getBytes("UTF-8"))));
		comodoCerts.add(certFactory.generateCertificate(new ByteArrayInputStream(comodoEssentialCertString.getBytes("UTF-8"))));
		
		addCertificatesToTrustStore(comodoCerts);
	}
	
	/**
	 * Short-circuits: the stored-certificate check runs only when PKIX validation fails.
	 */
	protected boolean validateCertificatesBasedOnTrustStore(X509Certificate[] certs) {
		
		// valid if the chain validates against the CAs in the trust store, or if every cert is itself stored in the trust store
		return validateCertificatesBasedOnCAsInTrustStore(certs) || validateCertificatesBasedOnHostCertificatesInTrustStore(certs);  
	}

	/**
	 * Builds a cert path from the chain in the order given, leaf first, and validates it with the
	 * trust store's trusted entries as anchors. A failed validation returns false without logging.
	 * Other errors, such as a store with no trusted entries, are logged and also return false.
	 */
	protected boolean validateCertificatesBasedOnCAsInTrustStore(X509Certificate[] certs) {
		
		boolean certificateChainValid = false;
		try {

			// generate cert path
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			CertPath validateCertificatePath = certificateFactory.generateCertPath(Arrays.asList(certs));
			
			// generate validator parameters
			CertPathValidator certPathValidator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
			PKIXParameters params = new PKIXParameters(trustStore);
			// Disabling revocation means no CRL or OCSP lookups take place during the handshake.
			params.setRevocationEnabled(false);
			
			// validate
			try {
				certPathValidator.validate(validateCertificatePath, params);
				certificateChainValid = true;
			} catch (CertPathValidatorException cpve) {
				// trust chain did not validate...
			}
		} catch (Exception e) {
			logger.error("Error validating certificates based on the current trust store", e);
		}
		
		return certificateChainValid;
	}
	
	/**
	 * True only when every certificate in the chain is stored under its subject DN with identical
	 * content; the loop stops at the first miss. With chain [leaf, intermediate], a stored leaf
	 * and no stored intermediate, the flag becomes true after the leaf, then false with a break.
	 * An empty array never enters the loop and returns false.
	 */
	protected boolean validateCertificatesBasedOnHostCertificatesInTrustStore(X509Certificate[] certs) {
		
		boolean hostCertificateValid = false;
		
		String trustStorePath = ThickClient.getTrustStoreFilePath();
		String trustStorePassword = ThickClient.getTrustStorePassword();
		try {
			
			// load in the current trust store
			try (FileInputStream trustStoreInputStream = new FileInputStream(trustStorePath)) {
				trustStore.load(trustStoreInputStream, trustStorePassword.toCharArray());
			}

			// now read through each certificate provided and determine if each matches corresponding entry in the trust store...				
			for (Certificate certificate: certs) {
				
				String certificateEntryAlias = ((X509Certificate) certificate).getSubjectX500Principal().getName();
				X509Certificate currentlyStoredCertificate = (X509Certificate)trustStore.getCertificate(certificateEntryAlias);				
				
				if (currentlyStoredCertificate == null) {
					// certificate was not found in trust store
					hostCertificateValid = false;
					
					//abort
					break;
					
				} else {
					if (currentlyStoredCertificate != null) {
						if (!currentlyStoredCertificate.equals(certificate)) {
							// certificate found but has changed (subjects match but content differs)
							hostCertificateValid = false;

							//abort
							break;
						}
					}
				}
				
				// host cert is valid so far (keep going - iterate through all certs)
				hostCertificateValid = true;
			}
			
		} catch (Exception e) {
			logger.error("Error validating host certificates based on the current trust store", e);
			hostCertificateValid = false;
		}
		
		return hostCertificateValid;		
	}
	
	/**
	 * The request method is set before getInputStream, which is the call that opens the
	 * connection. A reply that is not a JSON object, or an error status, makes getInputStream or
	 * readValue throw to the caller.
	 */
	@Override
	public Map<String, Object> sendApiRequest(HttpsURLConnection connection) throws Exception {
		
		logger.debug("sending API GET request to: " + connection.getURL());
		
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		
		connection.setRequestMethod("GET");

        // get the response deserialized into a generic map
		Map<String, Object> map = (Map<String, Object>) new ObjectMapper().readValue(connection.getInputStream(), Map.class);
		connection.getInputStream().close();
		
		return map;
	}
	
	/**
	 * The body is written as UTF-8 and the stream is closed before the reply is read. A null body
	 * throws NullPointerException at the Content-Length line.
	 */
	@Override
	public Map<String, Object> sendApiRequest(HttpsURLConnection connection, String messageBody) throws Exception {

		logger.debug("sending API POST request to: " + connection.getURL());
		logger.debug("request message body: " + messageBody);
		
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Length", String.valueOf(messageBody.length()));
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		
		// send request
		DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
		writer.write(messageBody.toString().getBytes("UTF-8"));
		writer.flush();
		writer.close();

		// get the response deserialized into a generic map
		Map<String, Object> map = (Map<String, Object>) new ObjectMapper().readValue(connection.getInputStream(), Map.class);
		connection.getInputStream().close();
		
		return map;
	}

	/**
	 * Replaces the field with a KeyStore that has not been loaded. Methods that load it first
	 * still work. Lookups without a load throw KeyStoreException, which the callers here catch and
	 * treat as not trusted.
	 */
	public void setTrustStore() {
		try {
			this.trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (Exception e) {
			logger.error("Problem setting truststore: " + e.getMessage());
		}
	}
	
	/**
	 * The feed URL has no version segment, only the server URL, "/spring" and the template.
	 */
	@Override
	public String getFeedUrl(Subscription subscription) {
		String url = getBaseUrl(subscription) + Messages.getString("restApi.feed.url");
		logger.debug("feed url: " + url);
		return url;
	}
	
	/**
	 * A channel id of -1 puts the subscription's category id in the template's second placeholder
	 * instead of the channel id.
	 */
	@Override
	public String getJteDownloadConfigUrl(Subscription subscription, Transfer transfer) {
		
		String url = getBaseUrl(subscription);
		if (transfer.getChannelId() == -1) {
			url += MessageFormat.format(Messages.getString("restApi.jteDownloadConfig.url"), transfer.getDeliveryId(), subscription.getCategoryId());
		} else {
			url += MessageFormat.format(Messages.getString("restApi.jteDownloadConfig.url"), transfer.getDeliveryId(), transfer.getChannelId());	
		}
		
		logger.debug("JTE download config url: " + url);
		
		return url;
	}

	@Override
	public String getJteUploadConfigUrl(Subscription subscription, Transfer transfer) {
		
		String url = getBaseUrl(subscription);
		url += MessageFormat.format(Messages.getString("restApi.jteUploadConfig.url"), transfer.getPackageId());
		
		logger.debug("JTE upload config url: " + url);
		
		return url;
	}
	
	/**
	 * The success, cancelled and failed URLs differ only in template key, each filled with the
	 * delivery id and built without a version segment.
	 */
	@Override
	public String getPackageDownloadSuccessUrl(Subscription subscription, Transfer transfer) {
		
		String url = getBaseUrl(subscription) + MessageFormat.format(Messages.getString("restApi.packageDownloadSuccess.url"), transfer.getDeliveryId());
		logger.debug("package download success url:" + url);
		return url;
	}
	
	@Override
	public String getPackageDownloadCancelledUrl(Subscription subscription, Transfer transfer) {
		
		String url = getBaseUrl(subscription) + MessageFormat.format(Messages.getString("restApi.packageDownloadCancelled.url"), transfer.getDeliveryId());
		logger.debug("package download cancelled url:" + url);
		return url;
	}
	
	@Override
	public String getPackageDownloadFailedUrl(Subscription subscription, Transfer transfer) {
		
		String url = getBaseUrl(subscription) + MessageFormat.format(Messages.getString("restApi.packageDownloadFailed.url"), transfer.getDeliveryId());
		logger.debug("package download failed url:" + url);
		return url;
	}

	/**
	 * Both API-version URLs omit the version segment, unlike the getters further down.
	 */
	@Override
	public String getApiVersionUrl(Subscription subscription) {
		
		String url = getBaseUrl(subscription) + Messages.getString("restApi.apiVersion.url");
		logger.debug("api version url: " + url);
		return url;
	}

	@Override
	public String getApiVersionUrl(Provider provider) {
		
		String url = getBaseUrl(provider) + Messages.getString("restApi.apiVersion.url");
		logger.debug("api version url: " + url);
		return url;
	}

	/**
	 * The feature id fills the template's placeholder, after the provider's version segment.
	 */
	@Override
	public String getIsLicensedUrl(Provider provider, int featureId) {
		
		String url = getBaseUrl(provider) + getVersionPath(provider) + MessageFormat.format(Messages.getString("restApi.isLicensed.url"), featureId);
		logger.debug("is licensed url: " + url);
		return url;
	}

	@Override
	public String getCreatePackageUrl(Subscription subscription) {
		
		String url = getBaseUrl(subscription) + getVersionPath(subscription) + Messages.getString("restApi.createPackage.url");
		logger.debug("create package url:" + url);
		return url;
	}
	
	@Override
	public String getStartPackageDeliveryUrl(Subscription subscription, Transfer transfer) {
		
		String url = getBaseUrl(subscription) + getVersionPath(subscription) + MessageFormat.format(Messages.getString("restApi.startPackageDelivery.url"), transfer.getPackageId());
		logger.debug("start package delivery url:" + url);
		return url;
	}
	
	/**
	 * The only path here written as a literal rather than taken from Messages.
	 */
	@Override
	public String getChannelsTreeUrl(Subscription subscription) {
		
		String url = getBaseUrl(subscription) + getVersionPath(subscription) + "/api/channels/gettree";
		logger.debug("channel tree url:" + url);
		return url;
	}

	@Override
	public String getCanUserSendPackagesUrl(Subscription subscription) {
		
		String url = getBaseUrl(subscription) + getVersionPath(subscription) + Messages.getString("restApi.canUserSendPackages.url");
		logger.debug("can user send packages url:" + url);
		return url;
	}

	@Override
	public String getCanUserReceievePackagesUrl(Subscription subscription) {
		
		String url = getBaseUrl(subscription) + getVersionPath(subscription) + Messages.getString("restApi.canUserReceivePackages.url");
		logger.debug("can user receive packages url:" + url);
		return url;
	}

	@Override
	public String getDeliveryStatusUrl(Subscription subscription, Transfer transfer) {
		
		String url = getBaseUrl(subscription) + getVersionPath(subscription) + MessageFormat.format(Messages.getString("restApi.deliveryStatus.url"), transfer.getDeliveryId());
		logger.debug("delivery status url:" + url);
		return url;
	}

	/**
	 * Plain concatenation, so a server URL ending in "/" yields "//spring".
	 */
	protected String getBaseUrl(Subscription subscription) {
		return subscription.getMxServerURL() + SPRING_SERVLET_PATH;
	}
	
	protected String getBaseUrl(Provider provider) {
		return provider.getMxServerUrl() + SPRING_SERVLET_PATH;
	}
	
	/**
	 * StringUtils.isEmpty is true for null as well as "", so both give no segment; version "3"
	 * gives "/rest/v3".
	 */
	protected String getVersionPath(Subscription subscription) {
		if (!StringUtils.isEmpty(subscription.getApiVersion())) {
			return REST_API_PATH + "/v" + subscription.getApiVersion(); 
		}
		return "";
	}
	
	protected String getVersionPath(Provider provider) {
		if (!StringUtils.isEmpty(provider.getApiVersion())) {
			return REST_API_PATH + "/v" + provider.getApiVersion(); 
		}
		return "";
	}
	
	/**
	 * Must be called before connect, which reads proxy settings through this service.
	 */
	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}
}
