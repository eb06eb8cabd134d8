/*
 * Button listener that answers the confirmation dialog with SWT.NO. It uses the same
 * closeAndExecuteCallback path as the window-close adapter.
 */
package com.talveno.mobilize.jte.dialog.listeners;

import com.talveno.mobilize.jte.dialog.ConfirmationDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class NoButtonListener implements Listener
{
	protected ConfirmationDialog confirmationDialog;
	
	public NoButtonListener(ConfirmationDialog confirmationDialog)
	{
		this.confirmationDialog = confirmationDialog;
	}
	
	@Override
	public void handleEvent(Event e) 
	{
		confirmationDialog.closeAndExecuteCallback(SWT.NO);
	}
}
