package com.talveno.mobilize.ddsclient.admin;

/**
 * One connection to the PC's event service, as listed by display serviceconnections event.
 */
public class DdsEventClients {
	private final int id;
	private final String from;

	public DdsEventClients(int id, String from) {
		this.id = id;
		this.from = from;
	}

	/** The id that kill takes. */
	public int getId() {
		return id;
	}

	public String getFrom() {
		return from;
	}
}
