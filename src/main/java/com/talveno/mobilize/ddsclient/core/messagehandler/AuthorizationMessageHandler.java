package com.talveno.mobilize.ddsclient.core.messagehandler;

import com.talveno.mobilize.ddsclient.core.exception.DdsAuthorizationException;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.message.DdsResponse;
import com.talveno.mobilize.ddsclient.core.message.DdsParameterizedMessagePool;

import java.util.Map;

/**
 * Turns the PC's refusal of the user (message 9159) into a DdsAuthorizationException with the
 * catalogue's text.
 */
public class AuthorizationMessageHandler implements SpecialMessageHandler {
	private final long[] denyIds;

	public AuthorizationMessageHandler() {
		this(9159);
	}

	protected AuthorizationMessageHandler(long... denyIds) {
		this.denyIds = denyIds;
	}

	public void process(Map<String, String> message) throws DdsClientException {
		String mid = message.get("_mid");
		if (mid == null)
			return;
		long id = Long.parseLong(mid);
		for (long denyId : denyIds) {
			if (id == denyId) {
				String text = DdsResponse.replaceParameters(DdsParameterizedMessagePool.instance().getMessage(id), message);
				throw new DdsAuthorizationException(text.trim());
			}
		}
	}
}
