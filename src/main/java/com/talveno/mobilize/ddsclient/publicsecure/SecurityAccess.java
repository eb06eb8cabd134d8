/*
 * Supplies a KeyStoreAccess; getting it may throw any exception.
 */
package com.talveno.mobilize.ddsclient.publicsecure;

public interface SecurityAccess {
	public KeyStoreAccess getKeyStoreAccess() throws Exception;
}
