package com.talveno.interactivetransfer.engine;

/**
 * The remote side set the transfer's bandwidth.
 */
public class TransferBandwidthStatusEvent extends StatusEvent {

	public TransferBandwidthStatusEvent(String description) {
		super(description);
	}
}
