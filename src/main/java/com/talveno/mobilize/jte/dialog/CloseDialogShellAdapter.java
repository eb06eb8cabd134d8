package com.talveno.mobilize.jte.dialog;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

/**
 * This class captures the close event on a shell.    
 */
public class CloseDialogShellAdapter extends ShellAdapter {
	
	private CloseableDialog closeableDialog = null;
	
	/**
	 * Creates a CloseDialogShellAdapter for the given CloseableDialog.
	 * 
	 * @param closeableDialog The closeable dialog that the Shell corresponds to
	 */
	public CloseDialogShellAdapter(CloseableDialog closeableDialog) {
		this.closeableDialog = closeableDialog;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellAdapter#shellClosed(org.eclipse.swt.events.ShellEvent)
	 */
	public void shellClosed(ShellEvent e) {
		// Vetoes SWT's default close so the dialog's own close() decides how the shell is torn
		// down.
		e.doit = false;
		closeableDialog.close();	
	}
}
