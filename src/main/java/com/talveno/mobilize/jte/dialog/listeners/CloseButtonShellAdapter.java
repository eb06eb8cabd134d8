/*
 * Handles the window-close request of a confirmation dialog. The default close is vetoed, and a
 * pending dialog is closed as if the user had answered No.
 */
package com.talveno.mobilize.jte.dialog.listeners;

import com.talveno.mobilize.jte.dialog.ConfirmationDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

public class CloseButtonShellAdapter extends ShellAdapter {
	protected ConfirmationDialog confirmationDialog;
	
	public CloseButtonShellAdapter(ConfirmationDialog confirmationDialog)
	{
		this.confirmationDialog = confirmationDialog;
	}
	
	public void shellClosed(ShellEvent e) 
	{
		// Cancels the native close, so the dialog only ever closes through
		// closeAndExecuteCallback.
		e.doit = false;
		// Only acts while the response is still RUNNING_STATE; once the dialog has an answer, the
		// close event is swallowed and nothing happens.
		if (confirmationDialog.getResponse() == ConfirmationDialog.RUNNING_STATE)
			confirmationDialog.closeAndExecuteCallback(SWT.NO);
	}

}
