package com.talveno.mobilize.ddsclient.core.exception;

/**
 * this class specializes the DdsClientException. It indicates that invalid data was either passed or is missing upon
 * calling a dds client exported dcf api.
 */
public class InvalidUserDataException extends DdsClientException {
	/**
	 * @param message
	 */
	public InvalidUserDataException(String message) {
		// Only a message constructor exists, so no cause can be chained.
		super(message);
	}
}
