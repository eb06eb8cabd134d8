package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;

import java.io.IOException;

/**
 * A way of moving the engine's files; the engine picks one by the target URL's scheme.
 */
public interface TransportProtocol {

	/** Checks that the target can be reached; may be called more than once. */
	void attemptConnection() throws Exception;

	/** Moves all of the engine's files and returns when done or shut down. */
	void transfer() throws IOException;

	void close() throws IOException, TransferException;

	/** Stops a running transfer and waits for its streams; safe to call at any time. */
	void shutdown();
}
