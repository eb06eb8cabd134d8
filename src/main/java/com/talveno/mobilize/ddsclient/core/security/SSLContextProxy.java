/*
 * Holds a client's private key, its certificate chain and trusted CA certificates as pending PEM
 * or DER inputs, and builds in-memory key and trust stores from them when an SSLContext is
 * requested. Every setter drops the matching built store, so the next getSSLContext call rebuilds
 * it. The build consumes the pending inputs: they are cleared, and the store then serves the
 * KeyStoreAccess getters. The key entry is always read and written under one fixed alias and
 * password, which getPrivateKeyEntry, createKeyStore, getSSLContext and isKeyValid must share.
 */
package com.talveno.mobilize.ddsclient.core.security;

import com.talveno.mobilize.ddsclient.publicsecure.KeyStoreAccess;
import com.talveno.mobilize.ddsclient.util.CertProcessor;
import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.util.encoders.Base64;

public class SSLContextProxy implements KeyStoreAccess{

    /**
     * Built key store with a single private key entry; null means it must be rebuilt from the
     * pending inputs on the next getSSLContext call.
     */
    private KeyStore kStore;
    private KeyStore tStore;
    private byte[] derPrivKey;
    /**
     * Pending certificate strings, in chain order: the first belongs to the private key, and each
     * later one to the issuer of the one before it.
     */
    private List<String> strPubKeyCertChain;
    private List<String> strTrustedCAs;
    /**
     * PEM strings of the CAs in the current trust store, refilled each time the trust store is
     * rebuilt.
     */
    private List<String> pemTrustedCAs;
    private String pemPrivKey;
    /**
     * Kept apart from the key store, so no setter or rebuild here changes it.
     */
    private PrivateKey rootPrivateKey;

    /**
     * Both stores start null, so the first getSSLContext call builds them from whatever was set
     * meanwhile.
     */
    SSLContextProxy(){
        strPubKeyCertChain = new ArrayList<String>();
        strTrustedCAs = new ArrayList<String>();
        pemTrustedCAs = new ArrayList<String>();
    }

    /**
     * Shares the source's stores and root key by reference and takes its own copy of the PEM CA
     * list. The pending string lists start empty in the copy.
     */
    SSLContextProxy(SSLContextProxy ssl){
        kStore = ssl.kStore;
        tStore = ssl.tStore;
        strPubKeyCertChain = new ArrayList<String>();
        strTrustedCAs = new ArrayList<String>();
        pemTrustedCAs = new ArrayList<String>(ssl.pemTrustedCAs);
        rootPrivateKey = ssl.rootPrivateKey;
    }

    protected void setRootPrivateKey(PrivateKey key) {
        this.rootPrivateKey = key;
    }

    @Override
    public PrivateKey getSigningKey() throws Exception {
        DCLogger.debug(getClass(), "get signing key");
        if(kStore == null)
            throw new Exception("Null keystore");

        PrivateKey key = getPrivateKeyEntry().getPrivateKey();
        return key;
    }

    @Override
    public PrivateKey getRootSigningKey() throws Exception {
        DCLogger.debug(getClass(), "get root signing key");
        return rootPrivateKey;
    }

    @Override
    public List<X509Certificate> getTrustedCACertificates() throws Exception {
        DCLogger.debug(getClass(), "get trust cert chain");
        if(tStore == null)
            throw new Exception("Null truststore");

        ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();
        // Each entry is cast to a trusted certificate entry, which holds because createTrustStore
        // writes only that kind.
        Enumeration<String> entryAliases = tStore.aliases();
        while(entryAliases.hasMoreElements()){
            String entryAlias = entryAliases.nextElement();
            KeyStore.TrustedCertificateEntry entry =
                    (KeyStore.TrustedCertificateEntry)tStore.getEntry(entryAlias, null);
            X509Certificate cert = (X509Certificate) entry.getTrustedCertificate();
            certChain.add(cert);
        }
        return certChain;
    }

    @Override
    public List<String> getTrustedCACertificatesPEM() throws Exception {
        DCLogger.debug(getClass(), "get trust cert chain PEM");
        if(tStore == null)
            throw new Exception("Null truststore");

        // Returns the internal list itself, so its contents change when the trust store is next
        // rebuilt.
        return pemTrustedCAs;
    }

    @Override
    public List<X509Certificate> getPublicKeyChain() throws Exception {
        DCLogger.debug(getClass(), "get local agent certificate chain");
        ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
        java.security.cert.Certificate[] certChain = getLocalCertificateChain();
        for(int i = 0; i < certChain.length; i++){
            if(certChain[i] instanceof X509Certificate)
                list.add((X509Certificate)certChain[i]);
        }
        return list;
    }

    @Override
    public X509Certificate getPublicKey() throws Exception {
        DCLogger.debug(getClass(), "get local agent certificate");
        X509Certificate cert = (X509Certificate)getPrivateKeyEntry().getCertificate();
        return cert;
    }

    @Override
    public List<X509Certificate> getLocalAgentCertSigningChain() throws Exception {
        DCLogger.debug(getClass(), "get local agent certificate signing chain");
        ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
        java.security.cert.Certificate[] certChain = getLocalCertificateChain();
        // Starts at 1 to skip the agent's own certificate: a chain [agent, intermediate, root]
        // gives [intermediate, root].
        for(int i = 1; i < certChain.length; i++){
            if(certChain[i] instanceof X509Certificate)
                list.add((X509Certificate)certChain[i]);
        }
        return list;
    }

    @Override
    public X509Certificate getManagerCACertifcate() throws Exception {
        DCLogger.debug(getClass(), "get local CA Certificate");
        java.security.cert.Certificate[] certChain = getLocalCertificateChain();
        // Index 1 is the direct issuer of the agent certificate, so a chain of only the agent
        // certificate is rejected.
        if(certChain.length < 2)
            throw new Exception("Invalid certificate chain");

        X509Certificate certCA = (X509Certificate) certChain[1];
        return certCA;
    }

    private Certificate[] getLocalCertificateChain() throws Exception{
        if(kStore == null)
            throw new Exception("Null keystore");

        KeyStore.PrivateKeyEntry keyEntry = getPrivateKeyEntry();
        java.security.cert.Certificate[] certChain = keyEntry.getCertificateChain();
        return certChain;
    }

    private KeyStore.PrivateKeyEntry getPrivateKeyEntry() throws Exception{
        // Alias and password must match the ones createKeyStore uses to store the entry.
        KeyStore.PasswordProtection privkeyPwdProtection =
                new KeyStore.PasswordProtection("DdspcKeyPwd".toCharArray());
        KeyStore.PrivateKeyEntry keyEntry =
                (KeyStore.PrivateKeyEntry)kStore.getEntry("DdspcKey", privkeyPwdProtection);
        return keyEntry;
    }

    /**
     * Clearing the key store makes the next getSSLContext rebuild it with this key.
     */
    void setDerPrivKey(byte[] derPrivKey){
        this.derPrivKey = derPrivKey;
        this.kStore = null;
    }

    void setPemPrivKey(String pemPrivKey){
        this.pemPrivKey = pemPrivKey;
        this.kStore = null;
    }

    void addPubKeyCert(String pubKeyCert){
        this.strPubKeyCertChain.add(pubKeyCert);
        this.kStore = null;
    }

    void addPubKeyCertChain(String pubKeyCert){
        this.strPubKeyCertChain.add(pubKeyCert);
        this.kStore = null;
    }

    void setPubKeyCertChain(List<String> pubKeyCerts){
        // The caller's list is kept by reference, so the clear in createKeyStore also empties that
        // list.
        this.strPubKeyCertChain = pubKeyCerts;
        this.kStore = null;
    }

    void addTrustedCA(String trustedCACert){
        this.strTrustedCAs.add(trustedCACert);
        this.tStore = null;
    }

    void setTrustedCAs(List<String> trustedCACerts){
        // Kept by reference as well; createTrustStore clears it after building.
        this.strTrustedCAs = trustedCACerts;
        this.tStore = null;
    }

    SSLContext getSSLContext() throws Exception{
        // The key store can still be null after a rebuild when no DER or PEM key was set. In that
        // case a null key manager array goes to init.
        if(kStore == null){
            kStore = createKeyStore();
            DCLogger.debug(getClass(), "the kStore has been renewed and will be used for the context.");
        }else
            DCLogger.debug(getClass(), "the old kStrore will be used for the context.");

        if(tStore == null){
            tStore = createTrustStore();
            DCLogger.debug(getClass(), "the tStore has been renewed and will be used for the context.");
        }else
            DCLogger.debug(getClass(), "the old tStrore will be used for the context.");

        KeyManager[] kMgrs = null;
        if(kStore != null) {
            KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(kStore, "DdspcKeyPwd".toCharArray());
            kMgrs = kmf.getKeyManagers();
        }else
            DCLogger.warning(getClass(), "keystore is not set!");

        TrustManager[] tMgrs = null;
        if(tStore != null) {
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(tStore);
            tMgrs = tmf.getTrustManagers();
        }else
            DCLogger.warning(getClass(), "truststore is not set!");

        SSLContext theProxed = SSLContext.getInstance("SSL");
        // The null SecureRandom makes the context use the platform default; null manager arrays
        // make JSSE fall back to the installed default factories.
        theProxed.init(kMgrs, tMgrs, null);

        return theProxed;
    }


    boolean isKeyValid(){
        // Starts true so an entry with only non-X.509 certificates counts as valid.
        boolean bValid = true;
        try {
            KeyStore.PasswordProtection keyPwdProtection =
                    new KeyStore.PasswordProtection("DdspcKeyPwd".toCharArray());
            KeyStore.PrivateKeyEntry keyEntry =
                    (KeyStore.PrivateKeyEntry)kStore.getEntry("DdspcKey", keyPwdProtection);
            java.security.cert.Certificate[] certChain = keyEntry.getCertificateChain();
            // An empty chain is treated like a failure and reported as invalid.
            if(certChain == null || certChain.length == 0)
                throw new Exception("CertChain is not set in keystore");

            // Stops at the first certificate CertProcessor rejects.
            for(int i = 0; i < certChain.length && bValid; i++){
                Certificate cert = certChain[i];

                if(cert instanceof X509Certificate){
                    X509Certificate x509Cert = (X509Certificate)cert;
                    bValid = CertProcessor.isValid(x509Cert);
                    DCLogger.debug(getClass(), "Cert_" + (i+1) + " in chain is valid? " + bValid);
                }
            }
        } catch (Exception ex) {
            // Any failure, including a missing key store or entry, reports the key as invalid
            // instead of throwing.
            bValid = false;
            DCLogger.warning(getClass(), "keystore is expired/invalid", ex);
        }
        return bValid;
    }

    boolean isKeyStorSet(){
        return kStore != null;
    }

    private KeyStore createKeyStore() throws Exception{
        KeyStore ks = null;
        //Private key
        PrivateKey privKey = createPrivateKey();
        // Null when neither DER nor PEM key data was pending; the method then returns null and the
        // pending certificates are still discarded below.
        if(privKey != null){
            //Compose cert chain
            Certificate[] certChain = new Certificate[strPubKeyCertChain.size()];
            int index = 0;
            for(String strPubKeyCert : strPubKeyCertChain){
                certChain[index] = new CertProcessor(strPubKeyCert).getCertificate();
                index++;
            }
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream gives an empty store held only in memory.
            ks.load(null, "DdspcKeyStore".toCharArray());
            ks.setKeyEntry("DdspcKey", privKey, "DdspcKeyPwd".toCharArray(), certChain);
        }
        //clear fields
        derPrivKey = null;
        // Inputs are consumed even when no key was built, so a later rebuild needs them set again;
        // if parsing throws, this is not reached and they stay pending.
        pemPrivKey = null;
        strPubKeyCertChain.clear();
        return ks;
    }

    private KeyStore createTrustStore() throws Exception{
        KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
        ts.load(null, "DdspcTrustStore".toCharArray());
        // The PEM list is rebuilt alongside the store so it matches the entries added below.
        pemTrustedCAs.clear();

        int index = 0;
        for(String strTrustedCA : strTrustedCAs){
            Certificate trustedCA = new CertProcessor(strTrustedCA).getCertificate();
            // Counted before building the alias, so aliases start at TrustedCA_1: two CAs give
            // TrustedCA_1 and TrustedCA_2.
            index++;
            KeyStore.TrustedCertificateEntry tce = new KeyStore.TrustedCertificateEntry(trustedCA);
            String entryalias = "TrustedCA_" + index;
            ts.setEntry(entryalias, tce, null);

            pemTrustedCAs.add(strTrustedCA);
        }
        //clear field
        strTrustedCAs.clear();
        // Unlike createKeyStore, this always returns a store, which is empty when no CAs were
        // pending.
        return ts;
    }

    private PrivateKey createPrivateKey() throws Exception {

        RSAPrivateKey privKey = null;

        //PEM format key, used when no DER key bytes are set:
        if((derPrivKey == null || derPrivKey.length == 0) && pemPrivKey != null)
            derPrivKey = Base64.decode(pemPrivKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));

        //DER format key:
        if(derPrivKey != null && derPrivKey.length != 0){
            // Bytes come from the DER setter or from the PEM text above, which has its dash-framed
            // header and footer lines and all whitespace removed before Base64 decoding. They must
            // form a PKCS#8 RSA key; other data fails in generatePrivate or in the RSA cast.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(derPrivKey);
            privKey = (RSAPrivateKey)keyFactory.generatePrivate(privSpec);
        }else
            DCLogger.error(getClass(), "failed to create key instance because there are no derkey bytes are set.");

        return privKey;
    }

    void debugKeyStore() throws Exception {

        // Returns early unless TRACE is enabled, so the store is not read at all at lower log
        // levels.
        if(!DCLogger.isEnabledFor(DCLogLevel.TRACE))
            return ;

        if(kStore == null){
            DCLogger.trace(getClass(), "no keys are specified");
            return;
        }

        Enumeration<String> entryAliases = kStore.aliases();
        DCLogger.trace(getClass(), kStore.size() + " keys: ");
        while(entryAliases.hasMoreElements()){
            String entryAlias = entryAliases.nextElement();
            KeyStore.PasswordProtection privkeyPwdProtection =
                    new KeyStore.PasswordProtection("DdspcKeyPwd".toCharArray());
            KeyStore.PrivateKeyEntry keyEntry =
                    (KeyStore.PrivateKeyEntry)kStore.getEntry(entryAlias, privkeyPwdProtection);
            PrivateKey key = keyEntry.getPrivateKey();
            java.security.cert.Certificate[] certChain = keyEntry.getCertificateChain();
            if(key != null)
                DCLogger.trace(getClass(), "alias=" + entryAlias + ", algorithm=" + key.getAlgorithm());
            else
                DCLogger.trace(getClass(), "alias=" + entryAlias + ", key=null");
            //debug all certs
            if(certChain != null){
                // This header goes out at warning level while the certificate lines below go out
                // at trace level.
                DCLogger.warning(getClass(), "certificate chain:");
                for(int i = 0; i < certChain.length; i++){
                    X509Certificate x509Cert = (X509Certificate) certChain[i];
                    CertProcessor cp = new CertProcessor(x509Cert);
                    DCLogger.trace(getClass(), "issuerDN("+cp.getIssuerDN()+"); subjectDN("+cp.getDN()+"); fp("+cp.getSHA1FingerPrint()+")");
                }
            }
        }
    }

    void debugTrustStore() throws Exception {

        if(!DCLogger.isEnabledFor(DCLogLevel.TRACE))
            return ;

        if(tStore == null){
            DCLogger.trace(getClass(), "no trusted CAs are specified");
            return;
        }

        // Lists each trusted CA with issuer, subject and SHA-1 fingerprint from CertProcessor.
        Enumeration<String> entryAliases = tStore.aliases();
        DCLogger.trace(getClass(), tStore.size() + " TrustedCAs: ");
        while(entryAliases.hasMoreElements()){
            String entryAlias = entryAliases.nextElement();
            KeyStore.TrustedCertificateEntry entry =
                    (KeyStore.TrustedCertificateEntry)tStore.getEntry(entryAlias, null);
            X509Certificate cert = (X509Certificate) entry.getTrustedCertificate();
            CertProcessor cp = new CertProcessor(cert);
            DCLogger.trace(getClass(), "issuerDN("+cp.getIssuerDN()+"); subjectDN("+cp.getDN()+"); fp("+cp.getSHA1FingerPrint()+")");
        }
    }

}
