/*
 * Contract for a message-bus client: connect, then publish, send to a peer by role or to a peer in
 * a room, keep the link alive, request history and disconnect. A handler and a filter for incoming
 * traffic are given through their setters, and getConnectionState reports the current
 * MBConnectionState.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.core.exception.DdsAuthorizationException;
import com.talveno.mobilize.ddsclient.core.exception.DdsConnectionException;

public interface MessageBusClient {

    public void connect() throws DdsAuthorizationException,
            DdsConnectionException, MBConnectionException;

    public void publish(MBMessage mbMessage) throws MBClientException;
    public void sendPeerToPeer(MBMessage mbMessage, String peerJid, String role)
            throws MBClientException;
    public void sendMessageToPeerInRoom(MBMessage mbMessage, String peerJid,
            String room) throws MBClientException;

    public void disconnect();

    public void setMessageHandler(MBMessageHandler handler);

    public MBConnectionState getConnectionState();

    public void setMessageFilter(MBMessageFilter mbMessageFilter);

    public String getClientId();
    
    public String getConnectedDdsPc();

    public void keepAlive() throws MBClientException;

    public void requestHistory() throws MBConnectionException;
}
