package com.talveno.interactivetransfer.engine;

/**
 * Callbacks of one transfer, made on the engine's threads. postTransfer is called exactly once.
 */
public interface TransferListener {

	enum CompletionStatus {
		/** every file arrived and nothing went wrong */
		SUCCESSFUL,
		/** every file arrived or was skipped, with warnings */
		WARNING,
		/** the transfer ran to its end but files are missing, or it could not start */
		FAILURE,
		/** the transfer was stopped: by cancelTransfer or after running out of restarts */
		CANCELLED
	}

	enum ConnectionStatus {
		CONNECTING, CONNECTED, DISCONNECTED
	}

	void connectionStatusChange(ConnectionStatus status);

	void preTransfer();

	void fileHeader(FileTransfer file);

	void preFile(FileTransfer file);

	/** A file resumes at this position (bytes taken from an earlier attempt). */
	void filePosition(FileTransfer file, long position);

	void fileProgress(FileTransfer file, long increment);

	void postFile(FileTransfer file);

	void skipFile(FileTransfer file);

	void postTransfer(CompletionStatus status);

	/** Every warning and error the engine records. */
	void exception(Exception e);
}
