/*
 * Turns a stream of XMPP text chunks into complete top-level packets and holds back any partial
 * packet between calls. acceptXmppData joins the cached remainder with the new chunk. It first
 * cuts out everything up to the closing stream-features tag as one packet. It then has
 * createPackets split the rest: instantiatePacket picks a packet type, and each packet takes the
 * text that belongs to it. An open last packet is removed and its text cached so the next chunk
 * can finish it.
 */
package com.talveno.mobilize.ddsclient.messagebus.packet;

import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.ArrayList;
import java.util.List;

public class XmppPacketBuilder {

    /**
     * Text not yet part of a finished packet; it is prepended to the next chunk, so chunks must be
     * fed in arrival order to one builder.
     */
    String cachedUnpackdXmppData = ""; // store the unpacked xmpp data for next update

    /**
     * Becomes true once "</stream:features>" is seen and is never reset here, so only the first
     * call that sees it produces a StreamFeatures packet.
     */
    boolean hasReachedStreamFeatures = false;

    /**
     * PreCondition: Xmpp data recieved from the server should be accepted from
     * the time sequence it comes
     * 
     * @param newXmppData
     *            The new xmpp data recieved from the server
     * @return The xmpp packets contained in the current and previous recieved
     *         xmpp data.
     */
    public List<XmppPacket> acceptXmppData(String newXmppData) {

        List<XmppPacket> packets = new ArrayList<XmppPacket>();

        XmppPacket streamFeatures = null;

        if (DCLogger.isEnabledFor(DCLogLevel.TRACE)) {
            DCLogger.trace(getClass(), "accepting xmpp Data...");
            DCLogger.trace(getClass(), "previously_cachedXmppData=" + cachedUnpackdXmppData + ",recieved_newXmppData=" + newXmppData);
        }

        String unpackedData = null;
        // Text before the first '<' is cut only from a fresh chunk; with a non-empty cache the
        // chunk is appended unchanged, since its leading spaces may lie inside a packet.
        if (cachedUnpackdXmppData == null || cachedUnpackdXmppData.length() == 0)
            unpackedData = XmppPacketUtil.cutIgnorableBlankSpaces(newXmppData);
        else
            unpackedData = cachedUnpackdXmppData + newXmppData;

        if (!hasReachedStreamFeatures) {
            int index = unpackedData.indexOf("</stream:features>");
            hasReachedStreamFeatures = (index != -1);
            if (hasReachedStreamFeatures) {
                streamFeatures = new XmppPacket("stream:features", XmppPacket.Type.StreamFeatures);
                streamFeatures.bReachedEnd = true;
                // Everything from the start of the data through the closing tag becomes the
                // features packet; for "<stream:stream
                // ...><stream:features>..</stream:features><iq/>" it ends just before "<iq/>",
                // which is left to the parsing below.
                streamFeatures.curContent = unpackedData.substring(0, index + "</stream:features>".length());
                unpackedData = unpackedData.substring(index + "</stream:features>".length(), unpackedData.length());
                unpackedData = XmppPacketUtil.cutIgnorableBlankSpaces(unpackedData);
            }
            // Before features are seen the whole data is cached; after, the remainder is cached
            // and then replaced by the result of createPackets below.
            cachedUnpackdXmppData = unpackedData;
            DCLogger.debug(getClass(), "hasRecievedStreamFeatures=" + hasReachedStreamFeatures);
        }

        if (hasReachedStreamFeatures && unpackedData != null && unpackedData.length() != 0) {

            if (DCLogger.isEnabledFor(DCLogLevel.TRACE)) {
                DCLogger.trace(getClass(), "creating packets...");
                DCLogger.trace(getClass(), "current_unpackedData=" + unpackedData);
            }

            cachedUnpackdXmppData = createPackets(unpackedData, packets);

            int packetCount = packets.size();

            // createPackets stops at an open packet after giving it all remaining text, so that
            // text goes back in front of the cache and the packet is not returned.
            if (packetCount != 0) {
                XmppPacket lastPacket = packets.get(packetCount - 1);
                if (!lastPacket.hasReachedEnd()) {
                    cachedUnpackdXmppData = lastPacket.getCurrentContent() + cachedUnpackdXmppData;
                    packets.remove(packetCount - 1);
                }
            }
        }

        // The features packet goes first because it came before every packet split from the same
        // data.
        if (streamFeatures != null)
            packets.add(0, streamFeatures);

        if (DCLogger.isEnabledFor(DCLogLevel.TRACE) && packets.size() != 0) {
            DCLogger.trace(getClass(), "after creating " + packets.size() + " packets: tobe_cachedXmppData=" + cachedUnpackdXmppData);
            debugPackets(packets);
        }

        return packets;
    }

    // append the xmppData to the packets, and create new packets when need
    public String createPackets(String xmppData, List<XmppPacket> packets) {
        String unpackedData = xmppData;

        // With no space and no '>', not even the tag name is complete, so the data is left for the
        // next chunk.
        if (unpackedData.indexOf(" ") == -1 && unpackedData.indexOf(">") == -1)
            return unpackedData;
        while (unpackedData.length() != 0) {
            XmppPacket packet = instantiatePacket(unpackedData);
            // No tag name can be read, so the remainder is returned for caching.
            if (packet == null)
                return unpackedData;
            packets.add(packet);

            // appendContent returns only the text after a finished packet, or an empty string if
            // the packet is still open, which ends the loop.
            unpackedData = packet.appendContent(unpackedData);

        }

        return unpackedData;
    }

    private XmppPacket instantiatePacket(String xmppData) {
        XmppPacket packet = null;
        int index = -1;
        if (xmppData.startsWith("<iq") || xmppData.startsWith("<iq>")) {
            packet = new XmppPacket("iq", XmppPacket.Type.IQ);
        } else if (xmppData.startsWith("<presence ") || xmppData.startsWith("<presence>")) {
            packet = new XmppPacket("presence", XmppPacket.Type.Presence);
        } else if (xmppData.startsWith("<message ") || xmppData.startsWith("<message>")) {
            packet = new XmppPacket("message", XmppPacket.Type.Message);
        } else if (xmppData.startsWith("<stream:error ") || xmppData.startsWith("<stream:error>")) {
            packet = new XmppPacket("stream:error", XmppPacket.Type.StreamError);
        } else {
            // Any other element is Anonymous and is named by the text after '<' up to the first
            // space or '>', whichever comes first: "<foo a='1'>" gives "foo", and "<bar>" gives
            // "bar".
            int index1 = xmppData.indexOf(" ");
            int index2 = xmppData.indexOf(">");
            index = index1;
            if (index == -1 && index2 != -1)
                index = index2;
            else if (index1 != -1 && index2 != -1)
                index = index1 < index2 ? index1 : index2;
            if (index != -1) {
                String tagName = xmppData.substring(1, index);
                packet = new XmppPacket(tagName, XmppPacket.Type.Anonymous);
            }
        }
        return packet;
    }

    /**
     * Called only under TRACE with a non-empty list; writes each packet's type, end state and
     * content into one log line.
     */
    private void debugPackets(List<XmppPacket> packets) {
        StringBuffer debugMsg = new StringBuffer();
        debugMsg.append("packets: ");
        int count = 1;
        for (XmppPacket packet : packets) {
            debugMsg.append("packet" + count + "(type=" + packet.getType() + ",hasReachedEnd="
                    + packet.hasReachedEnd() + ",curContent=" + packet.getCurrentContent() + ")");
            count++;
        }
        debugMsg.deleteCharAt(debugMsg.length() - 1);
        DCLogger.trace(getClass(), debugMsg.toString());
    }

}
