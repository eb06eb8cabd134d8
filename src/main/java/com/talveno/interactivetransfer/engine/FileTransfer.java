package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.MaximumRetriesExceededException;

import java.io.File;

/**
 * One file of a transfer and how far it got.
 */
public class FileTransfer {

	private final TransferEngine engine;
	private final int number;
	private final File file;
	private final String fileString;
	private int attempts;
	private long size;
	private long lastModifiedAt;
	private boolean transferred;
	private boolean skipped;
	private Exception error;
	/** bytes of this file the engine has counted, transferred or skipped */
	long position;

	/**
	 * @param path the file's path as the transport uses it
	 * @param attempts failed attempts so far
	 * @param fileString the file's name as shown to the user
	 */
	public FileTransfer(TransferEngine engine, int number, String path, int attempts, long size,
			long lastModifiedAt, boolean transferred, String fileString, boolean skipped) {
		this.engine = engine;
		this.number = number;
		this.file = new File(path);
		this.attempts = attempts;
		this.size = size;
		this.lastModifiedAt = lastModifiedAt;
		this.transferred = transferred;
		this.fileString = fileString;
		this.skipped = skipped;
	}

	public File getFile() {
		return file;
	}

	public String getFileString() {
		return fileString;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModifiedAt() {
		return lastModifiedAt;
	}

	public void setLastModifiedAt(long lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}

	public Exception getError() {
		return error;
	}

	public void setError(Exception error) {
		this.error = error;
	}

	public boolean isTransferred() {
		return transferred;
	}

	public void setTransferred() {
		transferred = true;
		error = null;
	}

	public boolean isSkipped() {
		return skipped;
	}

	/** The file is skipped because the destination already holds it. */
	public void skippedFileExists() {
		skipped = true;
	}

	/**
	 * Records a failed attempt. The engine waits before the next one, and the call throws once
	 * the engine's restarts are used up; then the file is not to be tried again.
	 */
	public void failedAttempt(Exception why) throws MaximumRetriesExceededException {
		attempts++;
		error = why;
		engine.restart(why);
	}

	public String toString() {
		return "#" + number + " " + fileString + " (" + size + " bytes, " + attempts + " failed attempts)";
	}
}
