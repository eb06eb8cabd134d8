package com.talveno.interactivetransfer.engine;

/**
 * A status report about a transfer from its remote side.
 */
public class StatusEvent {

	private final String description;

	public StatusEvent(String description) {
		this.description = description;
	}

	public String toString() {
		return getClass().getSimpleName() + ": " + description;
	}
}
