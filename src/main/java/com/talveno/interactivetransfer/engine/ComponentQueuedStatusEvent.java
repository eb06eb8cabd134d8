package com.talveno.interactivetransfer.engine;

/**
 * The remote side queued the transfer until it can take it.
 */
public class ComponentQueuedStatusEvent extends StatusEvent {

	private final long estimatedTimeLeftInQueue;

	/**
	 * @param estimatedTimeLeftInQueue milliseconds the transfer is expected to wait
	 */
	public ComponentQueuedStatusEvent(String description, long estimatedTimeLeftInQueue) {
		super(description);
		this.estimatedTimeLeftInQueue = estimatedTimeLeftInQueue;
	}

	public long getEstimatedTimeLeftInQueue() {
		return estimatedTimeLeftInQueue;
	}
}
