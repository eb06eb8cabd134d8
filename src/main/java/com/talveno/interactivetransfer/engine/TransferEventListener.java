package com.talveno.interactivetransfer.engine;

/**
 * A transfer listener that also takes the status events a remote transfer agent sends.
 */
public interface TransferEventListener extends TransferListener {

	void statusUpdate(StatusEvent status);

	void connectionStatusComponentQueued(ComponentQueuedStatusEvent status);

	void connectionStatusSetBandwidth(TransferBandwidthStatusEvent status);
}
