/*
 * Builds the raw XMPP stanza strings this client sends to the message bus server, filling in
 * addresses, credentials and history settings from the connection info it holds. The methods cover
 * several jobs: opening and closing the stream, registering, logging in, starting a session,
 * announcing presence, joining and leaving the room, sending group, in-room private or direct peer
 * messages, asking for history, deleting the account and service discovery queries. Each method
 * only reads the connection info and returns a new string. Nothing here sends data or enforces the
 * order in which the stanzas go out.
 */
package com.talveno.mobilize.ddsclient.messagebus;

class RawXmppMessageCreator {
  
    /**
     * Source of the room name, host, root service, jid, room password and history settings that
     * every builder reads; it is set once in the constructor.
     */
    private MBConnectionInfo connInfo;
    
    RawXmppMessageCreator(MBConnectionInfo connInfo) {
    	this.connInfo = connInfo;
    }

    /** 
     * get the raw message xmpp for the supplied message
     */
    String getMessageXmpp(String message) {
    	// Group message to the whole room; the caller's string goes into the body as is, so any
    	// markup in it becomes child elements of the body.
    	StringBuffer xmppMsg = new StringBuffer("<message to='");
        xmppMsg.append(connInfo.getMbRoomFullName()).append("' type='groupchat'><body>");
        xmppMsg.append(message).append("</body></message>");
        return xmppMsg.toString();
    }

    /** 
     * get the raw message xmpp for the supplied message
     */
    String getMessageXmpp(MBMessage mbMsg) {
    	StringBuffer xmppMsg = new StringBuffer("<message to='");
        xmppMsg.append(connInfo.getMbRoomFullName()).append("' type='groupchat'><body>");
        // Same group stanza as above, with the body filled by the message's own XML fragment
        // instead of a plain string.
        xmppMsg.append(mbMsg.constructXmlFragment()).append("</body></message>");
        return xmppMsg.toString();
    }
    
    /** 
     * get the raw message xmpp for the supplied message
     */
    String getMessageXmppForPrivateMessagingInRoom(MBMessage mbMsg, String fromPeerJid, String toPeerJid) {
    	String roomFullName = connInfo.getMbRoomFullName();
    	StringBuffer xmppMsg = new StringBuffer("<message from='");
        xmppMsg.append(roomFullName).append("/").append(fromPeerJid).append("' to='");
        xmppMsg.append(roomFullName).append("/").append(toPeerJid);
        xmppMsg.append("' type='chat'><body>").append(mbMsg.constructXmlFragment()).append("</body></message>");
        return xmppMsg.toString();
    }
    
    /** 
     * get the raw message xmpp for the supplied message
     */
    String getMessageXmpp(MBMessage mbMsg, String fromPeerJid, String toPeerJid) {
    	// The '@'-prefixed service is built once and appended to both peers, e.g. root service
    	// 'host' with peers 'a' and 'b' gives from 'a@host' to 'b@host'.
    	String atRootService = "@" + connInfo.getMbRootService();
    	StringBuffer xmppMsg = new StringBuffer("<message from='");
        xmppMsg.append(fromPeerJid).append(atRootService);
        xmppMsg.append("' to='").append(toPeerJid).append(atRootService);
        xmppMsg.append("' type='chat'><body>").append(mbMsg.constructXmlFragment()).append("</body></message>");
        return xmppMsg.toString();
    }
    
    /** 
     * create xmpp for starting a new stream 
     */
    String getStreamXmpp() {
    	// Only the opening tag is produced; the stream stays open until the closing tag from
    	// getStreamCloseXmpp is sent.
    	StringBuffer xmppMsg = new StringBuffer("<stream:stream to='");
        xmppMsg.append(connInfo.getMbHost()).append("' xmlns='jabber:client' ");
        xmppMsg.append("xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
        return xmppMsg.toString();
    }
    
    /** 
     * create xmpp for closing a stream
     */
    String getStreamCloseXmpp() {
    	String msg = "</stream:stream>";
        return msg;
    }
    
    
    /** 
     * create xmpp for creating a new account
     */
    String getAccountCreationXmpp() {
    	StringBuffer xmppMsg = new StringBuffer("<iq to='");
        xmppMsg.append(connInfo.getMbRootService()).append("' type='set'>");
        // The jid is used as both username and password, so the login stanza below can
        // authenticate with the same value.
        xmppMsg.append("<query xmlns='jabber:iq:register'><username>").append(connInfo.getMbJid());
        xmppMsg.append("</username><password>").append(connInfo.getMbJid()).append("</password>");
        xmppMsg.append("<email></email><name></name></query></iq>");
        return xmppMsg.toString();
    }
    
    
    /** 
     * create xmpp for log in an existing account
     */
    String getAccountLoginXmpp() {
    	StringBuffer xmppMsg = new StringBuffer("<iq type='set'><query xmlns='jabber:iq:auth'>");
        // No 'to' attribute is set, and the resource is fixed to 'mbclient'; the password is again
        // the jid, matching the registration stanza.
        xmppMsg.append("<username>").append(connInfo.getMbJid()).append("</username><password>");
        xmppMsg.append(connInfo.getMbJid()).append("</password><resource>mbclient</resource></query></iq>");
        return xmppMsg.toString();
    }
    
    /** 
     * create xmpp for participating the room
     */
    String getRoomParticipatingXmpp() {
    	StringBuffer xmppMsg = new StringBuffer("<presence to='");
        // The room nickname is the client's jid; the leaving stanza uses the same occupant address
        // so that it ends this same occupancy.
        xmppMsg.append(connInfo.getMbRoomFullName()).append("/").append(connInfo.getMbJid());
        xmppMsg.append("'><x xmlns='http://jabber.org/protocol/muc'><password>");
        xmppMsg.append(connInfo.getMbRoomPassword()).append("</password></x></presence>");
        return xmppMsg.toString();
    }
    
    /** 
     * create xmpp for history request
     */
    String getHistoryRequestXmpp() {
    	// Zero here means no history was asked for, and the server receives 0 seconds.
    	long historySeconds = resolveHistoryTimeRangeInSeconds();
    	StringBuffer xmppMsg = new StringBuffer("<message to='");
        xmppMsg.append(connInfo.getMbRoomFullName()).append("' type='groupchat' from='").append(connInfo.getMbJid());
        // The type, header and stats elements are sent empty; only the historyRequest value
        // carries data.
        xmppMsg.append("'><body><dds><type></type><header></header><historyRequest>");
        xmppMsg.append(historySeconds);  //the request time range in seconds, not ms
        xmppMsg.append("</historyRequest><content><stats></stats></content></dds></body></message>");
        return xmppMsg.toString();
    }

    /** 
     * create xmpp for requesting session initialization
     */
    String getSessionInitXmpp(String jid) {
    	// The id is 'sess_' followed by the jid passed in, not the jid from the connection info.
    	String msg = "<iq to='" + connInfo.getMbRootService() + "' type='set' id='sess_" + jid + "'> " + 
          "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/> " + 
          "</iq>";
        return msg;
    }
    
    /** 
     * create xmpp for requesting presence broadcast
     */
    String getPresenceBroadcastXmpp() {
    	String msg = "<presence><show>chat</show><status>anymessage</status></presence>";
        return msg;
    }
    
    /** 
     * create xmpp for leaving the room
     */
    String getRoomLeavingXmpp() {
    	StringBuffer xmppMsg = new StringBuffer("<presence to='");
        xmppMsg.append(connInfo.getMbRoomFullName()).append("/").append(connInfo.getMbJid());
        // Type 'unavailable' on the occupant address used when joining is what marks the departure
        // from the room.
        xmppMsg.append("' type='unavailable'></presence>");
        return xmppMsg.toString();
    }
    
    /** 
     * create xmpp for deleting the account
     */
    String getAccountDeletingXmpp() {
    	StringBuffer xmppMsg = new StringBuffer("<iq to='");
        xmppMsg.append(connInfo.getMbRootService());
        // The id is 'remove_' plus the jid; the empty remove element inside a register query asks
        // for the account to be deleted.
        xmppMsg.append("' type='set' id='remove_").append(connInfo.getMbJid()).append("'>");
        xmppMsg.append("<query xmlns='jabber:iq:register'><remove></remove></query></iq>");
        return xmppMsg.toString();
    }
    
    /** 
     * create xmpp for sending root service info query
     */
    String getRootServiceInfoQueryXmpp() {
    	// The 'to' attribute is left empty, unlike the service queries below, which address the
    	// named service.
    	String msg = "<iq to='' type='get'>" + 
          "<query xmlns='http://jabber.org/protocol/disco#info'/>" + 
          "</iq>";
        return msg;
    }
    
    
    /** 
     * create xmpp for sending items in root service query
     */
    String getItemsInRootServiceQueryXmpp() {
    	String msg = "<iq to='' type='get'>" + 
          "<query xmlns='http://jabber.org/protocol/disco#items'/>" + 
          "</iq>";
        return msg;
    }

    /** 
     * create xmpp for sending service info query
     */
    String getServiceInfoQueryXmpp(String serviceName) {
    	StringBuffer xmppMsg = new StringBuffer("<iq to='");
    	// The service name is inserted as given, with no root service appended.
    	xmppMsg.append(serviceName).append("' type='get'>");
        xmppMsg.append("<query xmlns='http://jabber.org/protocol/disco#info'></query></iq>");
        return xmppMsg.toString();
    }
    
    /** 
     * create xmpp for sending items in service query
     */
    String getItemsInServiceQueryXmpp(String serviceName) {
    	StringBuffer xmppMsg = new StringBuffer("<iq to='");
    	xmppMsg.append(serviceName).append("' type='get'>");
        xmppMsg.append("<query xmlns='http://jabber.org/protocol/disco#items'></query></iq>");
        return xmppMsg.toString();
    }
    
    /**
     * Gives the number of seconds of history to request: the time since historyBackToTime, capped
     * at the maximum range, plus the offset. Example: max 3,600,000 ms, back-to time 7,200,000 ms
     * ago and offset 30,000 ms give a 7,200,000 ms range, capped to 3,600,000, so the result is
     * 3600 + 30 = 3630.
     */
    private long resolveHistoryTimeRangeInSeconds() {
    	long timeRangeInSeconds = 0;
    	long timeRangeMS = 0;
    	long maxHistoryTimeRangeMS = connInfo.getMaxHistoryTimeRange();
    	long historyBackToTimeMS = connInfo.getHistoryBackToTime();
    		
		// A maximum of zero turns history off, and the method returns 0 without reading the clock.
		if (maxHistoryTimeRangeMS != 0) {//user requires history
			long nowMS = System.currentTimeMillis();
			timeRangeMS = nowMS - historyBackToTimeMS;
			// The cap also covers a back-to time of 0, where now minus 0 would be the whole epoch
			// span.
			if (timeRangeMS > maxHistoryTimeRangeMS) {
				timeRangeMS = maxHistoryTimeRangeMS;
        	}
			// The two terms are divided separately, so the sub-second part of each is dropped
			// before adding, e.g. 1,999 ms plus 1,999 ms gives 2 rather than 3.
			timeRangeInSeconds = timeRangeMS/1000 + connInfo.getHistoryTimeRangeOffSet()/1000;
		}
		
		return timeRangeInSeconds;
	}
    
}
