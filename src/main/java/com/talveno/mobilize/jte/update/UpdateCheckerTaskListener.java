/*
 * Callbacks an UpdateCheckerTask uses to report each check's outcome.
 */
package com.talveno.mobilize.jte.update;

public interface UpdateCheckerTaskListener {

public void onDownloadComplete();
	
	public void onNoUpdateAvailable();
	
	public void onException(Throwable t);
}
