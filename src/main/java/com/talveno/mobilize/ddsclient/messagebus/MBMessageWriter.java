/*
 * Passes outgoing XMPP text straight to the MessageBusStream it wraps, which serializes the
 * writes.
 */
package com.talveno.mobilize.ddsclient.messagebus;

class MBMessageWriter {
    
    private MessageBusStream mbStream;
    
    MBMessageWriter (MessageBusStream mbStream) {
        this.mbStream =mbStream;
    }
    
    void writeXmppMessage(String content) throws Exception {
        mbStream.writeXmppMessage(content);
    }

}
