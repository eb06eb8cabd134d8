/*
 * Message-bus client failure, a DdsClientException subclass with package-private constructors
 * taking nothing, a message or a cause.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

public class MBClientException extends DdsClientException {

    MBClientException() {
    };

    MBClientException(String mesage) {
        super(mesage);
    };

    MBClientException(Throwable th) {
        this.initCause(th);
    }
}
