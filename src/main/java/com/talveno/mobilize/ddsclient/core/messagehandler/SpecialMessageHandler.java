package com.talveno.mobilize.ddsclient.core.messagehandler;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

import java.util.Map;

/**
 * Looks at each message a DdsStream reads and may stop the caller with an exception.
 */
public interface SpecialMessageHandler {
	void process(Map<String, String> message) throws DdsClientException;
}
