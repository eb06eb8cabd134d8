/*
 * Handles the cancel action of the edit-subscription dialog by returning focus to the
 * subscriptions table on the main dialog and then closing the dialog it was built with.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners;

import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.EditSubscriptionDialog;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class CancelSaveSubscriptionListener implements Listener {
	
	private EditSubscriptionDialog editSubscriptionDialog = null;
	public CancelSaveSubscriptionListener(EditSubscriptionDialog editSubscriptionDialog){
		this.editSubscriptionDialog = editSubscriptionDialog;
	}
	
	public void handleEvent(Event event) {
		// The table is reached through the static ThickClient.mainDialog, so that field must
		// already be set when this handler fires.
		ThickClient.mainDialog.getSubscriptionsPanel().getSubscriptionsTable().focusSubscriptionsTable();
		editSubscriptionDialog.close();
	}

}
