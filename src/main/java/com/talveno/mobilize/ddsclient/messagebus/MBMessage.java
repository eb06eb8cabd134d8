/*
 * Base for message-bus payloads: subclasses supply an XML fragment, which getXmppMessage builds
 * once, caches and wraps in an <xmpp> element.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public abstract class MBMessage extends XMPPMessage {
    protected String content;
    protected String xmlFragement;

    public void setProps(String content) {
        this.content = content;
    }

    public String getPropsAsString() {
        return content;
    }

    public String getXmppMessage() {
        // The fragment is built on the first call only, so later changes to content do not alter
        // what is returned.
        if (xmlFragement == null) {
            xmlFragement = constructXmlFragment();
        }
        return "<xmpp>" + xmlFragement + "</xmpp>";        
    }

    public abstract String constructXmlFragment();

    public String toString() {
        String result = "content(";
        if (content != null) {
            result += content + ")";
        }

        return result;
    }

    String toText() {
        // xmlFragement stays null until getXmppMessage has run, and then this text starts with
        // "null".
        return this.xmlFragement + " from " + getSender() + " to " + getReciever() ;
    }

    public String getContent() {
        return this.content;
    }
}
