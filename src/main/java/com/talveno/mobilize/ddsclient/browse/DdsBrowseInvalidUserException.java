/*
 * DdsClientException subtype for browse failures; message is its only state.
 */
package com.talveno.mobilize.ddsclient.browse;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

public class DdsBrowseInvalidUserException extends DdsClientException {

	public DdsBrowseInvalidUserException(String message) {
		super(message);
	}

}
