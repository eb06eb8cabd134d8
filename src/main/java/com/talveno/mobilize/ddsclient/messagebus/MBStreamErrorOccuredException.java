/*
 * Checked exception carrying only a message, outside the MBClientException hierarchy.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class MBStreamErrorOccuredException extends Exception {

    public MBStreamErrorOccuredException(String message) {
        super(message);
    }

}
