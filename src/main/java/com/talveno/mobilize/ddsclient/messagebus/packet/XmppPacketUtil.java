/*
 * Holds static helpers for the packet classes: one drops the text between packets, and the other
 * formats a packet list for debug logs.
 */
package com.talveno.mobilize.ddsclient.messagebus.packet;

import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.List;

public class XmppPacketUtil {

    // get rid of the ' ', '\r' or '\n'
    static String cutIgnorableBlankSpaces(String xmppData) {
        // Everything before the first '<' is dropped, not only blanks: "\r\n <iq/>" becomes
        // "<iq/>", and text with no '<' becomes empty.
        char charPacketStarter = '<';
        int index = xmppData.indexOf(charPacketStarter);
        if (index != -1) {
            if (index > 0) {
                DCLogger.debug(XmppPacketUtil.class, "cut the blank speces just before a packet: " + xmppData);
                xmppData = xmppData.substring(index, xmppData.length());
            }
        } else {
            DCLogger.debug(XmppPacketUtil.class, "ignored the blank spaces between two packets.");
            xmppData = "";
        }
        return xmppData;
    }

    public static String debugPackets(List<XmppPacket> packets) {
        // Returns null when DEBUG logging is off, so callers must handle null.
        if (!DCLogger.isEnabledFor(DCLogLevel.DEBUG))
            return null;

        StringBuffer sb = new StringBuffer();
        sb.append("recieved: packetCount=" + packets.size() + ",");
        int count = 1;
        for (XmppPacket packet : packets) {
            sb.append("packet" + count + "(type=" + packet.getType() + ",hasReachedEnd=" + packet.hasReachedEnd() + ",curContent=" + packet.getCurrentContent() + "),");
            count++;
        }
        // Removes the comma after the last entry, or the one after the count if the list is empty.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
