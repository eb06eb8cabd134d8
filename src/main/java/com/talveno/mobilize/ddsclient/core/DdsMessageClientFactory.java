/*
 * Hands out one shared factory that builds MessageBusXmppClient instances from MBConnectionInfo.
 * getClient first validates the info in place: it requires a positive message-bus port and a
 * non-empty root service, substitutes "*" for an empty user, and then runs the inherited
 * DdsConnectionInfo defaults. It then passes the certificate-validation flag read when the factory
 * was constructed.
 */
package com.talveno.mobilize.ddsclient.core;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.messagebus.MBConnectionException;
import com.talveno.mobilize.ddsclient.messagebus.MBConnectionInfo;
import com.talveno.mobilize.ddsclient.messagebus.MessageBusXmppClient;
import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

/**
 * <code>DdsMessageClientFactory</code> is a factory to get a DDS message client
 */
public class DdsMessageClientFactory extends DdsClientFactory {

    /**
     * Created eagerly when the class initialises, so the certificate flag is resolved once for
     * every client this factory builds.
     */
    protected static DdsMessageClientFactory factory = new DdsMessageClientFactory();
    protected static String DEFAULTMESSAGECLIENTUSER = "*";

    protected DdsMessageClientFactory() {
        super();
    }

    /**
     * A static method to return this factory
     *
     * @return DdsMessageClientFactory instance
     */
    public static DdsMessageClientFactory instance() {
        return factory;
    }

    /**
     * Creates and returns a general-purpose DDS client for purpose of message
     *
     * @param connInfo - used to create DDS client
     * @return general-purpose DDS client
     * @throws DdsClientException
     */
    public MessageBusXmppClient getClient(MBConnectionInfo connInfo) throws DdsClientException {

        if (DCLogger.isEnabledFor(DCLogLevel.TRACE))
            DCLogger.debug(this.getClass(), "Get Message Client : " + connInfo.toText());

        // Mutates connInfo before the client is constructed, so the client sees the defaulted
        // host, port, relays and user.
        validate(connInfo);

        MessageBusXmppClient client = new MessageBusXmppClient(connInfo);
        client.setValidateCertificate(validateCertificate);

        return client;
    }

    protected void validate(MBConnectionInfo connInfo) throws DdsClientException {
        // All missing items are collected before throwing. For example, port 0 and an empty root
        // service give "mbport,mbRootService,".
        StringBuffer sbError = new StringBuffer();
        if (connInfo.getMbPort() <= 0) {
            sbError.append("mbport,");
        }
        if (connInfo.getMbRootService().length() == 0) {
            sbError.append("mbRootService,");
        }
        if (sbError.length() != 0) {
            String error = "Error: required items not specified in MB Connection info: " + sbError.toString();
            MBConnectionException ex = new MBConnectionException(error);
            throw ex;
        }

        // Runs before validateConnectionInfo, so an empty user becomes "*" rather than staying
        // empty.
        setDefaultUser(connInfo);
        validateConnectionInfo(connInfo);
    }

    protected void setDefaultUser(MBConnectionInfo connInfo) {
        if (connInfo.getPcLoginUserName().length() == 0) {
            connInfo.setPcLoginUserName(DEFAULTMESSAGECLIENTUSER);
            connInfo.setPcLoginPassword("");
        }
    }
}
