/*
 * Mutable holder for one transfer's progress: a total byte count, a running count of bytes
 * transferred or skipped, and the active file name. The setters overwrite values without any
 * checks.
 */
package com.talveno.mobilize.jte.model;

public class TransferProgressCache
{
	protected long totalBytes = 0;
	protected long bytesTransferredPlusSkipped = 0;
	protected String activeFilename = null;
	
	public long getTotalBytes() {
		return totalBytes;
	}
	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}
	public long getBytesTransferredPlusSkipped() {
		return bytesTransferredPlusSkipped;
	}
	public void setBytesTransferredPlusSkipped(long bytesTransferredPlusSkipped) {
		this.bytesTransferredPlusSkipped = bytesTransferredPlusSkipped;
	}
	public String getActiveFilename() {
		return activeFilename;
	}
	public void setActiveFilename(String activeFilename) {
		this.activeFilename = activeFilename;
	}
}
