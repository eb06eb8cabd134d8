/*
 * Holds what a message-bus client needs to connect, on top of the inherited connection fields:
 * port, room identity and password, the client's JID, history window values in milliseconds and a
 * timeout. There is no separate message-bus host, because getMbHost returns the inherited pc host,
 * so setting pcHost also changes mbHost. copy() builds a new instance with most fields
 * transferred, and toText() writes the fields out as one line for logging.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.core.DdsConnectionInfo;

public class MBConnectionInfo extends DdsConnectionInfo {
    private String pcService = "event";
    private int mbPort;
    /**
     * Empty-string defaults keep getMbRoomFullName from yielding "null" parts; with nothing set it
     * returns "@.".
     */
    private String mbRootService = "";
    private String mbRoomService = "";
    private String mbRoom = "";
    private String mbRoomPassword = "";
    private String mbJid = "";
    private long historyBackToTime; // in ms
    private long maxHistoryTimeRange; // in ms
    private long historyTimeRangeOffSet; // in ms
    private int timeout = 30000; // in ms
    private boolean isConnectToMBDirectly = false;

    public boolean isConnectToMBDirectly() {
        return isConnectToMBDirectly;
    }

    public void setConnectToMBDirectly(boolean isConnectToMBDirectly) {
        this.isConnectToMBDirectly = isConnectToMBDirectly;
    }

    /**
     * Reads through to the inherited pc host, and copy() sets pcHost from this value, so both
     * always agree.
     */
    public String getMbHost() {
        return getPcHost();
    }

    public void setMbPort(int mbPort) {
        this.mbPort = mbPort;
    }

    public int getMbPort() {
        return mbPort;
    }

    public void setMbRootService(String mbRootService) {
        this.mbRootService = mbRootService;
    }

    public String getMbRootService() {
        return mbRootService;
    }

    public void setMbRoomService(String mbRoomService) {
        this.mbRoomService = mbRoomService;
    }

    public String getMbRoomService() {
        return mbRoomService;
    }

    public void setMbRoom(String mbRoom) {
        this.mbRoom = mbRoom;
    }

    public String getMbRoom() {
        return mbRoom;
    }

    public String getMbRoomFullName() {
        String roomFullPath = mbRoom + "@" + mbRoomService + "." + mbRootService;
        return roomFullPath;               
    }

    public void setMbRoomPassword(String mbRoomPassword) {
        this.mbRoomPassword = mbRoomPassword;
    }

    public String getMbRoomPassword() {
        return mbRoomPassword;
    }

    public void setMbJid(String mbJid) {
        this.mbJid = mbJid;
    }

    public String getMbJid() {
        return mbJid;
    }

    /**
     * The three history values are stored as given in milliseconds; this class applies no relation
     * or range check between them.
     */
    public void setHistoryBackToTime(long historyBackToTime) {
        this.historyBackToTime = historyBackToTime;
    }

    public long getHistoryBackToTime() {
        return historyBackToTime;
    }

    public void setMaxHistoryTimeRange(long maxHistoryTimeRange) {
        this.maxHistoryTimeRange = maxHistoryTimeRange;
    }

    public long getMaxHistoryTimeRange() {
        return maxHistoryTimeRange;
    }

    public void setHistoryTimeRangeOffSet(long historyTimeRangeOffSet) {
        this.historyTimeRangeOffSet = historyTimeRangeOffSet;
    }

    public long getHistoryTimeRangeOffSet() {
        return historyTimeRangeOffSet;
    }

    /**
     * The value is in milliseconds and is stored without checks, so zero or negative values pass
     * through as given.
     */
    public void setTimeout(int timeoutInMs) {
        timeout = timeoutInMs;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getPcService() {
        return pcService;
    }

    public void setPcService(String pcService) {
        this.pcService = pcService;
    }

    // Copies connection and history settings; timeout, pcService and the direct-connect flag keep their defaults
    MBConnectionInfo copy() {
        MBConnectionInfo copy = new MBConnectionInfo();
        copy.setPcHost(this.getMbHost());
        copy.setPcPort(this.getPcPort());
        copy.setMbPort(this.getMbPort());
        // Reads getConnType but writes through setConnectionType, the inherited accessor pair for
        // the connection type.
        copy.setConnectionType(this.getConnType());
        copy.setMbRootService(this.getMbRootService());
        copy.setMbRoomService(this.getMbRoomService());
        copy.setMbRoom(this.getMbRoom());
        copy.setMbRoomPassword(this.getMbRoomPassword());
        // Login user name and password are carried over as well, so the copy holds the same
        // credentials.
        copy.setPcLoginUserName(this.getPcLoginUserName());
        copy.setPcLoginPassword(this.getPcLoginPassword());
        copy.setMbJid(this.getMbJid());
        copy.setHistoryBackToTime(this.getHistoryBackToTime());
        copy.setMaxHistoryTimeRange(this.getMaxHistoryTimeRange());
        copy.setHistoryTimeRangeOffSet(this.getHistoryTimeRangeOffSet());

        return copy;
    }

    @Override
    public String toText() {
        // pcHost and mbHost both come from getPcHost, so they always print the same value;
        // pcService, timeout and the direct-connect flag are not part of the text.
        StringBuffer sbConnInfo = new StringBuffer("MBConnectionInfo(");

        sbConnInfo.append("pcHost=" + getPcHost() + ",");
        sbConnInfo.append("pcPort=" + getPcPort() + ",");
        sbConnInfo.append("mbHost=" + getMbHost() + ",");
        sbConnInfo.append("mbPort=" + getMbPort() + ",");
        sbConnInfo.append("pcLoginUserName=" + getPcLoginUserName() + ",");
        sbConnInfo.append("pcLoginPassword=" + getPcLoginPassword() + ",");
        sbConnInfo.append("conType=" + getConnType() + ",");
        sbConnInfo.append("mbJid=" + getMbJid() + ",");
        sbConnInfo.append("mbRootService=" + getMbRootService() + ",");
        sbConnInfo.append("mbRoomService=" + getMbRoomService() + ",");
        sbConnInfo.append("mbRoom=" + getMbRoom() + ",");
        sbConnInfo.append("mbRoomPassword=" + getMbRoomPassword() + ",");
        sbConnInfo.append("maxHistoryTimeRange(ms)=" + getMaxHistoryTimeRange() + ",");
        sbConnInfo.append("historyBackToTime(ms)=" + getHistoryBackToTime() + ",");
        sbConnInfo.append("historyTimeRangeOffSet(ms)=" + getHistoryTimeRangeOffSet() + ")");

        return sbConnInfo.toString();
    }

}
