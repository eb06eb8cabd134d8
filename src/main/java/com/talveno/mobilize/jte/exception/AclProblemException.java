/*
 * Checked exception for an ACL problem, built from either a message or a wrapped cause.
 */
package com.talveno.mobilize.jte.exception;

public class AclProblemException extends Exception {
    
    public AclProblemException(String message) {
        super(message);
    }
    
    public AclProblemException(Throwable cause) {
        super(cause);
    }
}
