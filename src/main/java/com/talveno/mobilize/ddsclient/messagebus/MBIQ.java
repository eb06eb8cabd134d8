/*
 * Represents an IQ reply as a result, error or unknown type, with optional error code, type and
 * cause held in a lazily created map under fixed keys.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import java.util.HashMap;
import java.util.Map;

class MBIQ extends XMPPMessage {
    
    enum Type {
        Result,
        Error,
        Unknown
    }
    
    private Type type;
    /**
     * Stays null until an error setter runs, so each getter returns null rather than failing when
     * no error detail was set.
     */
    private Map<String,String> errorInfo;

    void setType(Type type) {
        this.type = type;        
    }

    Type getType() {
        return type;
    }

    /**
     * Each error setter creates the map on first use; a later call for the same key replaces the
     * earlier value.
     */
    void setErrorCode(String errorCode) {
        if (errorInfo == null) {
            errorInfo = new HashMap<String,String>();
        }
        errorInfo.put("error_code",errorCode);
    }

    String getErrorCode() {
        if (errorInfo == null) {
            return null;
        }
        return errorInfo.get("error_code");
    }

    void setErrorType(String errorType) {
        if (errorInfo == null) {
            errorInfo = new HashMap<String,String>();
        }
        errorInfo.put("error_type",errorType);
    }

    String getErrorType() {
        if (errorInfo == null) {
            return null;
        }
        return errorInfo.get("error_type");
    }

    void setErrorCause(String errorCause) {
        if (errorInfo == null) {
            errorInfo = new HashMap<String,String>();
        }
        errorInfo.put("error_cause",errorCause);
    }

    String getErrorCause() {
        if (errorInfo == null) {
            return null;
        }
        return errorInfo.get("error_cause");
    }

    String toText() {
        StringBuffer sbText = new StringBuffer();
        // type must be set before toText runs, because type.toString() is called on it directly.
        sbText.append(this.getClass().getSimpleName()+"(type="+type.toString()+")");
        sbText.append(": sender="+getSender());
        sbText.append(", reciever="+getReciever());
        sbText.append(", errorType=" + getErrorType());
        sbText.append(", errorCode=" + getErrorCode());
        sbText.append(", errorCause=" + getErrorCause());
        
        return sbText.toString();
    }
}
