/*
 * Collects the text of one top-level XMPP element as stream chunks arrive and decides when that
 * element is complete. appendContent adds a chunk and then calls checkPacketEnd, which looks for
 * the element's closing tag or a self-closing root. Any text past the end is cut off and handed
 * back as the start of later packets. Once the end is found, bReachedEnd stays set, and the stored
 * text is trimmed when it is read.
 */
package com.talveno.mobilize.ddsclient.messagebus.packet;

import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

public class XmppPacket {

    public enum Type {
        StreamFeatures, IQ, Presence, Message, StreamError, Anonymous
    }

    private String packetTagName;
    private Type type;
    /**
     * Package-visible so the builder can fill in a stream-features packet directly.
     */
    boolean bReachedEnd;
    String curContent;

    XmppPacket(String packetTagName, Type type) {
        this.packetTagName = packetTagName;
        this.type = type;
        curContent = "";
        bReachedEnd = false;
    }

    String appendContent(String newXmppData) {
        DCLogger.trace(getClass(), "appending data to the " + getType() + " packet...");
        
        if (curContent == null) {
            curContent = newXmppData;
        } else {
            curContent += newXmppData;
        }
        // The returned text is what followed the end of this packet, or empty while the packet is
        // still open; text before its first '<' is dropped, so "  <presence/>" becomes
        // "<presence/>".
        String resdiues = checkPacketEnd();
        if (resdiues.length() > 0)
            resdiues = XmppPacketUtil.cutIgnorableBlankSpaces(resdiues);
        return resdiues;
    }

    public String getCurrentContent() {
        // Trimming only after the end is found keeps whitespace inside an open packet, whose text
        // the builder puts back into its cache.
        if (bReachedEnd)
            curContent = curContent.trim();
        return curContent;
    }

    public Type getType() {
        return type;
    }

    public boolean hasReachedEnd() {
        return bReachedEnd;
    }

    /**
     * A closing "</name>" wins unless the packet closes itself first. The first "/>" ends the
     * packet only if no '<' comes between the start and it, so "<iq/>" ends but "<iq><a/>" does
     * not.
     */
    private String checkPacketEnd() {
        String resdiues = "";
        int indexOfResdiues = -1;
        int indexOfPacketTagEnd = curContent.indexOf("</" + packetTagName + ">");
        int indexOfFirstTagEnd = curContent.indexOf("/>");

        // For "<iq/><iq>x</iq>" the first "/>" is at 3 and the last '<' before it is at 0, so the
        // self-closing form wins and the packet ends at 5 rather than after "</iq>".
        if (indexOfPacketTagEnd != -1 && (indexOfFirstTagEnd == -1 || curContent.lastIndexOf("<", indexOfFirstTagEnd) != 0)) {
            bReachedEnd = true;
            indexOfResdiues = indexOfPacketTagEnd + ("</" + packetTagName + ">").length();
        } else {
            int indexOfSomeTagEnd = curContent.indexOf("/>");
            if (indexOfSomeTagEnd != -1) {
                String strBeforePacketTagEnd = curContent.substring(0, indexOfSomeTagEnd + 1);
                int indexOfSomTagStart = strBeforePacketTagEnd.lastIndexOf("<");
                if (indexOfSomTagStart == 0) {
                    bReachedEnd = true;
                    indexOfPacketTagEnd = indexOfSomeTagEnd;
                    indexOfResdiues = indexOfPacketTagEnd + "/>".length();
                }
            }
        }
        if (bReachedEnd) {
            // The packet keeps the text up to and including its closing markup, and the rest is
            // returned.
            resdiues = curContent.substring(indexOfResdiues, curContent.length());
            curContent = curContent.substring(0, indexOfResdiues);
            DCLogger.trace(getClass(), "this packet has reached its end and the unpacked data following this packet: " + resdiues);
        } else {
            DCLogger.trace(getClass(), "this packet has not reached its end.");
        }

        return resdiues;
    }

    public String toText() {
        // Returns null when DEBUG logging is off; when it is on, reading the content also trims it
        // if the packet has ended.
        if (DCLogger.isEnabledFor(DCLogLevel.DEBUG)) {
            StringBuffer sb = new StringBuffer();
            sb.append("packet(type=" + type + ",hasReachedEnd=" + hasReachedEnd() + ",curContent=" + getCurrentContent() + ")");
            return sb.toString();
        } else
            return null;
    }
}
