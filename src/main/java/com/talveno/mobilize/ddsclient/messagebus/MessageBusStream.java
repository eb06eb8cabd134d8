package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.nio.ByteBuffer;

public class MessageBusStream {

    private Stream stream;
    /**
     * Serializes writers so messages sent from different threads never interleave on the stream.
     */
    private Object writingLock = new Object();;

    public MessageBusStream(Stream stream) {
        this.stream = stream;
    }

    public void writeXmppMessage(String xmppMessage) throws Exception {
        synchronized (writingLock) {
            if (DCLogger.isEnabledFor(DCLogLevel.TRACE)) {
                DCLogger.trace(getClass(), "sending: " + xmppMessage);
            }
            // length() counts UTF-16 units, so a 10-character message reserves 20 bytes of output
            // space.
            stream.resizeOut(xmppMessage.length() * 2);
            stream.print(xmppMessage);
            stream.print(" "); // trailing space after each message
            DCLogger.trace(getClass(), "succeeded in sending msg");
        }
    }

    public String readXmppData() throws Exception {
        String strXmppData = "";
        try {
            stream.getIn().clear();
            // read a response and convert it to a UTF-8 string
            ByteBuffer bbResponse = stream.get();
            // Copies only the bytes between position and limit before decoding them as UTF-8.
            int count = bbResponse.remaining();
            byte[] copy = new byte[count];
            bbResponse.get(copy, 0, count);
            strXmppData = new String(copy, "UTF-8");
        } catch (Exception ex) {
            DCLogger.warning(getClass(), "readXmppData caught " + ex.getClass() + ": " + ex.getMessage());
            throw ex;
        }
        return strXmppData;
    }
}
