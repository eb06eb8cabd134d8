/*
 * Decides which incoming messages a client accepts, with three switches for peer arrivals, peer
 * departures and the client's own messages.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class MBMessageFilter {
    
    private boolean bAcceptPeerPresentMessage = true;
    private boolean bAcceptPeerDroppedMessage = true;
    private boolean bAcceptMyOwnMessage = false;

    public void setAcceptPeerPresentMessage(boolean bool) {
        this.bAcceptPeerPresentMessage = bool;
    }

    public void setAcceptPeerDroppedMessage(boolean bool) {
        this.bAcceptPeerDroppedMessage = bool;
    }

    public void setAcceptMyOwnMessage(boolean bool) {
        this.bAcceptMyOwnMessage = bool;
    }

    /**
     * A presence from another peer takes the switch matching its type, and one with any other
     * type, null included, is rejected; the client's own presence takes the own-message switch.
     * Any other message is accepted unless its sender is non-null and equals myOwnJid, in which
     * case the own-message switch decides.
     */
    boolean accept(XMPPMessage xmppMsg, String myOwnJid) {

        boolean bAccept = false;
        if (xmppMsg instanceof MBPresence) {
            MBPresence peerPresence = (MBPresence)xmppMsg;
            if (!peerPresence.getSender().equals(myOwnJid)) {
                if (peerPresence.getType() == MBPresence.Type.present) {
                    bAccept = bAcceptPeerPresentMessage;
                } else if (peerPresence.getType() == MBPresence.Type.dropped) {
                    bAccept = bAcceptPeerDroppedMessage;
                }
            } else {
                bAccept = bAcceptMyOwnMessage;
            }
        } else {
            String sender = xmppMsg.getSender();
            if (sender != null && sender.equals(myOwnJid)) {
                bAccept = bAcceptMyOwnMessage;
            } else {
                bAccept = true;
            }
        }
        
        return bAccept;
    }

}
