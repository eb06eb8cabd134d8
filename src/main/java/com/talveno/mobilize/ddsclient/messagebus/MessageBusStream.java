/*
 * Carries XMPP text over a Stream: writes are serialized under a lock and each message is followed
 * by a space, while reads decode the received bytes as UTF-8. A read can end in the middle of a
 * multi-byte character, so readXmppData keeps those trailing bytes in pending and puts them in
 * front of the next read's bytes, and each returned string holds only whole characters.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MessageBusStream {

    private Stream stream;
    private Object writingLock = new Object();;
    /**
     * Trailing bytes of an incomplete UTF-8 character carried over to the next read.
     */
    private byte[] pending = new byte[0];

    public MessageBusStream(Stream stream) {
        this.stream = stream;
    }

    public void writeXmppMessage(String xmppMessage) throws Exception {
        synchronized (writingLock) {
            if (DCLogger.isEnabledFor(DCLogLevel.TRACE)) {
                DCLogger.trace(getClass(), "sending: " + xmppMessage);
            }
            // Asks for an output buffer of twice the message's character count before printing.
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
            // Copies the bytes between position and limit after any carried-over bytes, and decodes
            // only complete UTF-8 characters.
            int count = bbResponse.remaining();
            byte[] copy = new byte[pending.length + count];
            System.arraycopy(pending, 0, copy, 0, pending.length);
            bbResponse.get(copy, pending.length, count);
            int end = completeLength(copy);
            // Leftover bytes, at most three, wait in pending for the next call; on a read with no
            // split character pending becomes empty.
            pending = Arrays.copyOfRange(copy, end, copy.length);
            strXmppData = new String(copy, 0, end, "UTF-8");
        } catch (Exception ex) {
            DCLogger.warning(getClass(), "readXmppData caught " + ex.getClass() + ": " + ex.getMessage());
            throw ex;
        }
        return strXmppData;
    }

    /**
     * Looks back over the last three bytes at most for a byte that is not a continuation byte, and
     * its high bits give the sequence length. Bytes ending E2 82 have lead E2 needing 3 with only
     * 2 present, so the lead's index is returned; ending E2 82 AC returns the full length.
     */
    private static int completeLength(byte[] data) {
        for (int i = data.length - 1; i >= 0 && i >= data.length - 3; i--) {
            int b = data[i] & 0xFF;
            if ((b & 0xC0) != 0x80) {
                int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
                // data.length - i is how many bytes of the sequence arrived; fewer than need means
                // it was cut off, so decoding stops just before the lead byte.
                return data.length - i < need ? i : data.length;
            }
        }
        return data.length;
    }
}
