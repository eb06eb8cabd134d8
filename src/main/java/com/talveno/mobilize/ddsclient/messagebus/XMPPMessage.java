package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.io.Serializable;

public abstract class XMPPMessage implements Serializable {
	
	/**
	 * Decides how resolveSender and resolveReciever trim the from and to values.
	 */
	enum MessagingType {
		PubSub,
		PeerPeer,
		NonMB,//sender->reciever, not mb messaging
		Unknown
	}
	
	private String sender;
	private String reciever;
	private boolean isDelay = false;//flag to mark whether this message is from history
	private MessagingType messagingType = MessagingType.Unknown;
	
	
	/**
	 * set the flag to mark whether this message is from history
	 */
	public void setIsDelay(boolean isDelay) {
		this.isDelay = isDelay;
	}
	
	/**
	 * test whether this message is from history
	 */
	public boolean isDelay() {
		return this.isDelay;
	}
	
	/** 
	 * set the sender 
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}
	
	/** 
	 * get the sender 
	 */
	public String getSender() {
		return sender;
	}

	/** 
	 * set the reciever 
	 */
	public void setReciever(String reciever) {
		this.reciever = reciever;
	}
	
	/** 
	 * get the reciever 
	 */
	public String getReciever() {
		return reciever;
	}
	
	/** 
	 * get the messaging type 
	 */
	protected MessagingType getMessagingType() {
		return this.messagingType;
	}


	/** 
	 * resolve the sender and reciever informaton based on the from, to and type attribute values
	 */
	public void resolveSenderAndReciever(String valueOfFromAtt, String valueOfToAtt, 
			String valueOfTypeAtt, boolean isPresenceMsg) {
		//determin messaging type
		if (isPresenceMsg) {//presense message
			this.messagingType = MessagingType.PubSub;
		} else if(valueOfTypeAtt != null && valueOfTypeAtt.equalsIgnoreCase("chat")) {//chat message
			this.messagingType =  MessagingType.PeerPeer;
		} else if(valueOfTypeAtt != null && valueOfTypeAtt.equalsIgnoreCase("groupchat")) {//groupchat message
			this.messagingType =  MessagingType.PubSub;
		} else {//others
			DCLogger.warning(this.getClass(), "Couldnot resovle messaging type from valueOfTypeAtt=" + valueOfTypeAtt 
					+ ",isPresensceMsg=" + isPresenceMsg);
		}
		
		// The messaging type must be set before these two calls, since both branch on it. If it
		// was not resolved, it keeps its prior value, Unknown at first, and the values are stored
		// verbatim.
		this.sender = resolveSender(valueOfFromAtt);
		this.reciever = resolveReciever(valueOfToAtt);
		
		DCLogger.debug(this.getClass(), "resolved sender=" + this.sender + ",reciever=" + this.reciever 
				+ ",messagingType=" + this.messagingType);
	}
	
	
	/** 
	 * set the sender, reviever and messaging information directly
	 */
	protected void setSenderRecieverAndMessagingType(String sender, String reciever, MessagingType messagingType) {
		this.messagingType = messagingType;
		this.sender = sender;
		this.reciever = reciever;
		DCLogger.debug(this.getClass(), "set sender=" + this.sender + ",reciever=" + this.reciever 
				+ ",messagingType=" + this.messagingType);
	}
	
	
	private String resolveSender(String valueOfFromAtt) {
		String theSender = null;
		
		if (this.messagingType.equals(MessagingType.PeerPeer)) {
			int index1 = valueOfFromAtt.indexOf("@");
			int index2 = valueOfFromAtt.indexOf("/");
			if (index2 == -1) {
				index2 = valueOfFromAtt.length();
			}
			String subStr = valueOfFromAtt.substring(index1, index2);
			boolean isP2PInRoom = subStr.indexOf(".") != -1;
			if (isP2PInRoom) {
				int index = valueOfFromAtt.indexOf("/");
				theSender = valueOfFromAtt.substring(index + 1, valueOfFromAtt.length());
			} else {
				theSender = valueOfFromAtt;
				int index = valueOfFromAtt.indexOf("/");
		        if (index != -1) {
		        	theSender = valueOfFromAtt.substring(0, index);
		        }
		        index = theSender.indexOf("@");
		        if (index != -1) {
		        	theSender = theSender.substring(0, index);
		        }
			}
		} else if (this.messagingType.equals(MessagingType.PubSub)) {
			if (!isDelay()) {
				// For "room@svc/alice" the sender is "alice". Without a "/", the index is -1 and
				// the whole value is kept.
				int index = valueOfFromAtt.indexOf("/");
				theSender = valueOfFromAtt.substring(index + 1, valueOfFromAtt.length());
			} else {//this is a history message
				int index = valueOfFromAtt.indexOf("@");
				
				//the sender id of a history message has the form sender@room-service without a resource part,
				//so the sender is the part before the '@'
				theSender = valueOfFromAtt.substring(0, index);
			}
		} else {
			theSender = valueOfFromAtt;
		}
		
		return theSender;
	}
	
	
	/**
	 * PeerPeer yields the node before "@". PubSub yields the room node, e.g. "room@svc/x" gives
	 * "room". A missing separator gives null.
	 */
	private String resolveReciever(String valueOfToAtt) {
		String theReciever = null;
		
		if (this.messagingType.equals(MessagingType.PeerPeer)) {
			int index = valueOfToAtt.indexOf("@");
			if (index != -1) {
				theReciever = valueOfToAtt.substring(0, index);
			}
		} else if (this.messagingType.equals(MessagingType.PubSub)) {
			int index = valueOfToAtt.indexOf("/");
			if (index != -1) {
				theReciever = valueOfToAtt.substring(0, index);
			}
			index = theReciever != null ? theReciever.indexOf("@") : -1;
			if (index != -1) {
				theReciever = theReciever.substring(0, index);
			}
		} else {
			theReciever = valueOfToAtt;
		}
		
		return theReciever;
	}
	
	
	/**
	 * Returns null unless DEBUG is enabled, so callers should call it only under that check.
	 */
	String toText() {
		if (DCLogger.isEnabledFor(DCLogLevel.DEBUG)) {
			return  "XMPPMessage from " + sender + " to " +  reciever;
		}
		return null;
	}
	
}
