/*
 * Checked exception built from a message alone, so callers must catch or declare it.
 */
package com.talveno.mobilize.jte.exception;

public class ProviderTooOldException extends Exception {
    public ProviderTooOldException(String message) {
        super(message);
    }
}
