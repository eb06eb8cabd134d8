/*
 * Stream-level error from the bus, carrying only a free-text cause that toText reports after the
 * class name, as "MBStreamError: cause=...".
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class MBStreamError extends XMPPMessage {
    
    private String cause;
    
    MBStreamError() {
    }

    void setCause(String cause) {
        this.cause = cause;        
    }

    String getCause() {
        return cause;
    }

    String toText() {
        StringBuffer sbText = new StringBuffer();
        sbText.append(this.getClass().getSimpleName());
        sbText.append(": cause="+ getCause());
        
        return sbText.toString();
    }
}
