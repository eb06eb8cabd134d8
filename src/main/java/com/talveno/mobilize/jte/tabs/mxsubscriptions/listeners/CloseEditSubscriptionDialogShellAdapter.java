/*
 * Routes a window close of the edit-subscription dialog's shell through the dialog's own close
 * method.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners;

import com.talveno.mobilize.jte.tabs.mxsubscriptions.EditSubscriptionDialog;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;

public class CloseEditSubscriptionDialogShellAdapter extends ShellAdapter  {
	
	private EditSubscriptionDialog editSubscriptionDialog = null;
	
	public CloseEditSubscriptionDialogShellAdapter(EditSubscriptionDialog editSubscriptionDialog){
		this.editSubscriptionDialog = editSubscriptionDialog;
		
	}

	
	public void shellClosed(ShellEvent e) {
		// Setting doit to false vetoes SWT's default closing of the shell, so
		// editSubscriptionDialog.close performs the teardown instead.
		e.doit = false;
		editSubscriptionDialog.close();
	}

}
