/*
 * Turns raw text from a MessageBusStream into XMPP packets through one XmppPacketBuilder that is
 * kept across reads.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.messagebus.packet.XmppPacket;
import com.talveno.mobilize.ddsclient.messagebus.packet.XmppPacketBuilder;

import java.util.ArrayList;
import java.util.List;

class MBMessageReader {

    private MessageBusStream mbStream;
    private XmppPacketBuilder packetBuilder;

    MBMessageReader(MessageBusStream mbStream) {
        this.mbStream = mbStream;
        packetBuilder = new XmppPacketBuilder();

    }

    public List<XmppPacket> readXmppPacket() throws Exception {
        List<XmppPacket> xmppPcakets = new ArrayList<XmppPacket>();

        // A read can hold only part of a packet, so reading repeats until the builder returns at
        // least one complete packet.
        while (xmppPcakets.size() == 0) {
            String newXmppData = mbStream.readXmppData();
            xmppPcakets = packetBuilder.acceptXmppData(newXmppData);
        }
        return xmppPcakets;
    }
}
