/*
 * Connection failure on the message bus.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class MBConnectionException extends MBClientException {

    public MBConnectionException(String message) {
        super(message);
    }

    /**
     * Appends the cause's message to errorMsg and chains the cause; "connect failed" with cause
     * message "timeout" gives "connect failed: timeout".
     */
    static MBConnectionException newInstance(String errorMsg, Throwable cause) {
        errorMsg += ": " + cause.getMessage();
        MBConnectionException mbcEx = new MBConnectionException(errorMsg);
        mbcEx.initCause(cause);
        return mbcEx;
    }
}
