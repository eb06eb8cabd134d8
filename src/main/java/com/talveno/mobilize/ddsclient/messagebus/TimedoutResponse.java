/*
 * A command response with a fixed sender and NonMB messaging type, holding only a message text and
 * its receiver.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class TimedoutResponse extends DdsCommandResponse{
	private String message;
	
	/**
	 * the sender is hard coded as RSCommandProcessor
	 */
	public TimedoutResponse(String message, String reciever) {
		this.setSenderRecieverAndMessagingType("RSCommandProcessor", reciever, XMPPMessage.MessagingType.NonMB);
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}
}
