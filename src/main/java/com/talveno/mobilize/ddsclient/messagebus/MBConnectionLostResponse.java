/*
 * Command response reporting a lost message-bus connection, always sent as "RSCommandProcessor"
 * with the NonMB messaging type and keeping the given text for getMessage.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class MBConnectionLostResponse extends DdsCommandResponse {
    private String message;
    public MBConnectionLostResponse(String message, String reciever) {
        setSenderRecieverAndMessagingType("RSCommandProcessor", reciever, XMPPMessage.MessagingType.NonMB);
                this.message = message;
    }
    public String getMessage() {
        return message;
    }
}
