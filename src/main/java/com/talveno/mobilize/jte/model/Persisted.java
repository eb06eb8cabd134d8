package com.talveno.mobilize.jte.model;

import com.talveno.mobilize.jte.annotation.Transient;

/**
 * Base of the objects the DAOs store. The id is -1 until the object is saved. The DAO mapper finds
 * the fields by the names of their setters; markedDeleted lives only in memory.
 */
public class Persisted {

	protected long id = -1;

	@Transient
	protected boolean markedDeleted = false;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isMarkedDeleted() {
		return markedDeleted;
	}

	public void setMarkedDeleted(boolean markedDeleted) {
		this.markedDeleted = markedDeleted;
	}
}
