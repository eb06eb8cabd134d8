package com.talveno.mobilize.ddsclient.connection;

import java.util.List;

/**
 * A failed step on a channel to the PC, with the target it was trying and, for a summary, the
 * failures collected on the way.
 */
public class ConnectionException extends Exception {
	private String host;
	private int port;
	private Port.Type portType;
	private List<ConnectionException> failures;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public void setTarget(String host, int port, Port.Type portType) {
		this.host = host;
		this.port = port;
		this.portType = portType;
	}

	public void setFailures(List<ConnectionException> failures) {
		this.failures = failures;
	}

	public List<ConnectionException> getFailures() {
		return failures;
	}

	@Override
	public String getMessage() {
		String msg = super.getMessage();
		return host == null ? msg : msg + " (" + host + ":" + port + "/" + portType + ")";
	}
}
