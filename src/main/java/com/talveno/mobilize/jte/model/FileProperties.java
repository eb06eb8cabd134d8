package com.talveno.mobilize.jte.model;

// Encapsulates the file properties that are relevant to transfers, so that the engine can tell
// whether a file has been modified since a previous attempt
public final class FileProperties {
	protected Boolean exists;
	protected long size;
	protected long lastModified;
	protected long endSeekValue;
	protected Boolean inUse;
	protected String pathName;

	// By default the size, modification time and seek value are zero, the file is not in use and has no path
	public FileProperties() {
		// exists is not set here and stays null until setExists is called.
		size = 0;
		lastModified = 0;
		inUse = Boolean.valueOf(false);
		endSeekValue = 0;
		pathName = "";
	}

	/**
	 * Compares existence, size, modification time, seek value and in-use flag. pathName is not
	 * compared, so the same properties at two paths count as equal. This overloads Object.equals
	 * rather than overriding it, so collections and hash lookups never call it.
	 */
	public Boolean equals(FileProperties testFileProperties) {
		return (exists == testFileProperties.exists) && (size == testFileProperties.size) && (lastModified == testFileProperties.lastModified) && (endSeekValue == testFileProperties.endSeekValue) && (inUse == testFileProperties.inUse);
	}

	public Boolean getInUse() {
		return inUse;
	}

	public void setInUse(Boolean inUse) {
		this.inUse = inUse;
	}

	public Boolean getExists() {
		return exists;
	}

	public void setExists(Boolean exists) {
		this.exists = exists;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getEndSeekValue() { return endSeekValue; }

	public void setEndSeekValue(long endSeekValue) {this.endSeekValue = endSeekValue;}

	public String getPathName()
	{
		return pathName;
	}

	public void setPathName(String path)
	{
		pathName = path;
	}
}
