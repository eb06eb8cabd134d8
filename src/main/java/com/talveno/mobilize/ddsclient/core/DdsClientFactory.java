/*
 * Provides the shared setup that client factories use before building a client. The constructor
 * reads a certificate-validation flag from the init properties. validateConnectionInfo fills in
 * any missing DdsConnectionInfo fields in place, in a fixed order: config path, host, port,
 * relays, password and connection type. The order matters because the relay lookup uses the host
 * chosen earlier.
 */
package com.talveno.mobilize.ddsclient.core;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.util.ConfigLoader;
import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;
import com.talveno.mobilize.ddsclient.util.DdsConfigLoader;
import com.talveno.mobilize.ddsclient.util.RelayLoader;

import java.util.List;

/**
 * <code>DdsClientFactory</code> is a factory to get a General-purpose DDS client
 */
public class DdsClientFactory {

    protected static String DEFAULTUSER = "customer*Admin";
    protected static Integer DEFPCPORT = 49221;
    protected boolean validateCertificate = true;
    protected ConfigLoader configLoader;

    protected DdsClientFactory() {
        // Runs during construction, so the flag is read once per factory instance;
        // resolveSSLvalidationKey also stores configLoader as a side effect.
        validateCertificate = resolveSSLvalidationKey();
    }

    /**
     * SSL Certificate validation default enabled: true, disabled: false
     * @return true if SSL certificates should be validated
     */
    protected boolean resolveSSLvalidationKey() {
        boolean bValue = true;
        try {
            configLoader = getConfigLoader();
            String iniSSLValidationKey = "com.talveno.interactivetransfer.engine.certificatevalidate";
            String iniSSLValidationValue = configLoader.getSigInitProperty(iniSSLValidationKey);
            // Only the text "false", in any case, turns validation off; a missing key or any other
            // value such as "no" or "0" keeps the default true.
            if(iniSSLValidationValue != null && iniSSLValidationValue.equalsIgnoreCase("false")) {
                if (DCLogger.isEnabledFor(DCLogLevel.TRACE))
                    DCLogger.debug(this.getClass(), iniSSLValidationKey + " false in talveno.ini, will not validate SSL Session");
                bValue = false;
            }
        } catch(Exception e) {
            // Any failure, including a failure to get the ConfigLoader, is logged and validation
            // stays enabled.
            DCLogger.error(getClass(), "DdsClientFactory : Problem while instantiating ",e);
        }
        return bValue;
    }

    /**
     * load relays for the target PC host of the connection info.
     *
     * @return loaded relays
     * @throws DdsClientException
     */
    protected List<Relay> loadRelays(DdsConnectionInfo connInfo) throws DdsClientException {
        try {
            RelayLoader relayLoader = new RelayLoader();
            relayLoader.setTargetPcHost(connInfo.getPcHost());
            List<Relay> relays = relayLoader.loadRelays();
            return relays;
        }
        catch (Exception ex) {
            String error = "failed at loading relays.";
            DdsClientException ddsEx = new DdsClientException(error);
            // Any relay-loading failure is rethrown as a DdsClientException that keeps the
            // original exception as its cause.
            ddsEx.initCause(ex);
            throw ddsEx;
        }
    }

    /**
     * Set a default user which has admin privilege.
     *
     * @param connInfo
     */
    protected void setDefaultAdminUser(DdsConnectionInfo connInfo) {
        // Expects a non-null user name; DdsConnectionInfo starts with "", so null only appears if
        // a caller set it.
        if (connInfo.getPcLoginUserName().length() == 0) {
            connInfo.setPcLoginUserName(DEFAULTUSER);
            connInfo.setPcLoginPassword("");
        }
    }

    /**
     * validate Connection Info
     *
     * @param connInfo
     * @throws DdsClientException
     */
    protected void validateConnectionInfo(DdsConnectionInfo connInfo) throws DdsClientException {
        //fullPathToDdsCfg
        String newDdsCfgPath = connInfo.getFullPathToDdsCfg();
        // The first non-empty path stored in the DdsConfigLoader singleton wins for the whole
        // process. A later connInfo with a different path, compared ignoring case, is only logged
        // and ignored.
        if (newDdsCfgPath != null && newDdsCfgPath.length() != 0) {
            String oldDdsCfgPath = DdsConfigLoader.instance().getFullPathToDdsCfg();

            if (oldDdsCfgPath == null) {
                DdsConfigLoader.instance().setFullPathToDdsCfg(newDdsCfgPath);
                DCLogger.debug(this.getClass(), "set ddscfg path from this conninfo into ConfigLoader: " + newDdsCfgPath);
            }
            else if (!newDdsCfgPath.equalsIgnoreCase(oldDdsCfgPath)) {
                DCLogger.debug(this.getClass(), "the ddscfg path has already been set into ConfigLoader: " + oldDdsCfgPath);
                DCLogger.warning(this.getClass(), "ignored the conflict ddscfg path from this conninfo: " + newDdsCfgPath);
            }
            else DCLogger.debug(this.getClass(), "the same ddscfg paths in both ConfigLoader and this conninfo.");
        }


        // An empty host falls back to localhost with the configured port; if that port is 0, the
        // next block still replaces it.
        if (connInfo.getPcHost().length() == 0) {
            //support nothing set to fallback to localhost
            connInfo.setPcHost("localhost");
            connInfo.setPcPort(DdsConfigLoader.instance().getPcPort());
            DCLogger.debug(this.getClass(), "pcHost and pcPort are resolved to be localhost:" + connInfo.getPcPort());
        }

        if (connInfo.getPcPort() == 0) {
            int pcPort = DdsConfigLoader.instance().getPcPort();
            DCLogger.debug(this.getClass(), "Unable to determine Process Control Port from configuration. Using default value '49221'.");
            // Example: with port 0 and a configured port of 0, the port becomes 49221; with a
            // configured 5000 it becomes 5000.
            if(pcPort == 0 ) { pcPort = DEFPCPORT; }
            connInfo.setPcPort(pcPort);
        }

        // Relays are loaded only when none were supplied, and only after the host fallback,
        // because RelayLoader targets connInfo.getPcHost().
        if (connInfo.getRelays() == null || connInfo.getRelays().size() == 0) {
            connInfo.setRelays(this.loadRelays(connInfo));
        }

        // An empty user name always goes with an empty password.
        if (connInfo.getPcLoginUserName().length() == 0) {
            connInfo.setPcLoginPassword("");
        }

        // A null connection type defaults to TCP.
        if (connInfo.getConnType() == null) {
            connInfo.setConnectionType(DdsConnectionInfo.ConnType.TCP);
        }
    }

    protected ConfigLoader getConfigLoader() {
        return ConfigLoader.instance();
    }
}
