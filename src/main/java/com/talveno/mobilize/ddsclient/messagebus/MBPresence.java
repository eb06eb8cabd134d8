/*
 * Presence notice for a peer, typed as present or dropped; MBMessageFilter uses the type to pick
 * which accept switch applies.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class MBPresence extends XMPPMessage {

    public enum Type {
        present, dropped
    };

    private Type type;

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    String toText() {
        StringBuffer sbText = new StringBuffer();
        // toText and toString build the same text and both call type.toString(), so type must be
        // set first.
        sbText.append(this.getClass().getSimpleName()+"(type="+type.toString()+")");
        sbText.append(": sender="+getSender());
        sbText.append(", reciever="+getReciever());
        
        return sbText.toString();
    }
    
    public String toString() {
        StringBuffer sbText = new StringBuffer();
        sbText.append(this.getClass().getSimpleName()+"(type="+type.toString()+")");
        sbText.append(": sender="+getSender());
        sbText.append(", reciever="+getReciever());
        
        return sbText.toString();
    }
}
