package com.talveno.interactivetransfer.engine;

/**
 * Direction of a transfer: SEND uploads local files to the target, RECEIVE downloads them.
 */
public enum TransferMode {
	SEND, RECEIVE
}
