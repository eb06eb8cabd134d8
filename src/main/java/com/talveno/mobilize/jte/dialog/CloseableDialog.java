package com.talveno.mobilize.jte.dialog;

/**
 * This interface represents a closeable dialog in the JTE client.
 */
public interface CloseableDialog {
	/**
	 * Closes the dialog.
	 */
	public void close();
}
