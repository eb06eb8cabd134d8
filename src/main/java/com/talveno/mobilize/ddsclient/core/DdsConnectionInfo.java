package com.talveno.mobilize.ddsclient.core;

import java.util.List;

/**
 * <code>DdsConnectionInfo</code> is a helper class which encapsulates information about
 * connection target, such as PC host/port and init file
 */
public class DdsConnectionInfo {

    // connection type
    public static enum ConnType {
        TCP, UDP
    }

    private String pcHost = "";
    private int pcPort;
    private String pcLoginUserName = "";
    private String pcLoginPassword = "";
    private List<Relay> relays;
    private ConnType connType;
    private String fullPathForDdsCfg = "";
    private int ddsPcResponseTimeoutInMS = 60000;
    private int ddsProtocolVersion = 0;

    /**
     * default constructor
     */
    public DdsConnectionInfo() { }

    /**
     * constructor
     * @param pcHost - host name of the PC that this client will connect to
     * @param connType - type of connection to create
     */
    public DdsConnectionInfo(String pcHost, ConnType connType) {
        this.connType = connType;
        this.pcHost = pcHost;
    }

    /**
     * Sets the PC host name to connect to
     * @param pcHost - host name
     */
    public void setPcHost(String pcHost) { this.pcHost = pcHost; }

    /**
     * Returns the PC host name
     * @return - host name
     */
    public String getPcHost() { return pcHost; }

    /**
     * Sets the PC Port used to connect to the PC
     * @param pcPort - port number
     */
    public void setPcPort(int pcPort) {
        this.pcPort = pcPort;
    }

    /**
     * Returns the pc port
     * @return pc port
     */
    public int getPcPort() {
        return pcPort;
    }

    /**
     * Sets the PC login user name
     * @param pcLoginUserName -pc login user name
     */
    public void setPcLoginUserName(String pcLoginUserName) {
        this.pcLoginUserName = pcLoginUserName;
    }

    /**
     * Returns the PC login user name
     * @return pc login user name
     */
    public String getPcLoginUserName() {
        return pcLoginUserName;
    }

    /**
     * Sets the PC login password
     * @param pcLoginPassword - pc login password
     */
    public void setPcLoginPassword(String pcLoginPassword) {
        this.pcLoginPassword = pcLoginPassword;
    }

    /**
     * Returns the PC login password
     * @return - pc login password
     */
    public String getPcLoginPassword() {
        return pcLoginPassword;
    }

    /**
     * Sets the list of relays
     * @param relays - list of relays
     */
    public void setRelays(List<Relay> relays) {
        this.relays = relays;
    }

    /**
     * Returns the list of relays
     * @return list of relays
     */
    public List<Relay> getRelays() { return relays; }

    /**
     * Sets the type of connection to use
     * @param connType - connection type
     */
    public void setConnectionType(ConnType connType) {
        this.connType = connType;
    }

    /**
     * Returns the connection type
     * @return connection type
     */
    public ConnType getConnType() {
        return connType;
    }

    /**
     * Sets the timeout for responses :
     * if there is no message after this timeout, client will mark it as an error.
     * @param ddsPcResponseTimeoutInMS - timeout in milliseconds
     */
    public void setDdsPcResponseTimeout(int ddsPcResponseTimeoutInMS) {
        this.ddsPcResponseTimeoutInMS = ddsPcResponseTimeoutInMS;
    }

    /**
     * Returns the timeout for responses
     * @return timeout in milliseconds
     */
    public int getDdsPcResponseTimeout() {
        return this.ddsPcResponseTimeoutInMS;
    }

    /**
     * Sets the full path to the dds config file
     * @param fullPathToDdsCfg - full path to dds config file
     */
    public void setFullPathToDdsCfg(String fullPathToDdsCfg) {
        this.fullPathForDdsCfg = fullPathToDdsCfg;
    }

    /**
     * Returns the full path to the dds config file
     * @return full path to dds config file
     */
    public String getFullPathToDdsCfg() {
        return fullPathForDdsCfg;
    }

    /**
     * convert to text
     * @return String form of this object
     */
    public String toText() {
        StringBuffer sbConnInfo = new StringBuffer("connInfo(");
        sbConnInfo.append("pcHost=" + this.getPcHost() + ",");
        sbConnInfo.append("pcPort=" + this.getPcPort() + ",");
        sbConnInfo.append("pcLoginUserName=" + this.getPcLoginUserName() + ",");
        sbConnInfo.append("conType=" + this.getConnType() + ",");
        sbConnInfo.append("ddsPcResponseTimeout(ms)=" + this.getDdsPcResponseTimeout() + ",");
        sbConnInfo.append("fullPathToDdsCfg=" + this.getFullPathToDdsCfg() + ")");

        return sbConnInfo.toString();
    }

    /**
     * Returns the DDS Protocol version to use when connecting
     */
    public int getDdsProtocolVersion() {
        return this.ddsProtocolVersion;
    }

    /**
     * Sets the DDS Protocol version to use when connecting
     * @param ddsProtocolVersion protocol version
     */
    public void setDdsProtocolVersion(int ddsProtocolVersion) {
        this.ddsProtocolVersion = ddsProtocolVersion;
    }

}
