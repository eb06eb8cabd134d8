/*
 * Deletes the subscriptions selected in a SubscriptionsTable once the user confirms. execute
 * collects the selected rows not already marked deleted. It then opens a ConfirmationDialog whose
 * callback passes the answer to processDeleteSubscriptionConfirmation, or in test mode calls that
 * method directly with YES. On YES, MainController deletes the subscriptions and refreshes the
 * panel, and in every case focus returns to the table.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.dialog.ConfirmationDialog;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.TransferService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.common.listeners.SigMouseListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsTable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

public class DeleteSubsciptionListener extends SigMouseListener {

	protected SubscriptionsTable subscriptionsTable;
	protected SubscriptionService mediaExchangeSubscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService(); 
	protected MainController mainController = ServiceFactoryImpl.getInstance().getMainController();
	protected TransferService transferService = ServiceFactoryImpl.getInstance().getTransferService();
	protected SubscriptionService subscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService();;
	
	
	public DeleteSubsciptionListener(SubscriptionsTable subscriptionsTable){
		this.subscriptionsTable = subscriptionsTable;
	}
	
	@Override
	protected void execute() {
		// Selection indices are used directly as positions in getObjects, so the table rows must
		// be in the same order as that list.
		int[] selectionIndices = subscriptionsTable.getTable().getSelectionIndices();
		List<Subscription> subscriptionsToBeDeleted = new ArrayList<Subscription>();
		for (int i=0; i<selectionIndices.length; i++){
			int selectionIndex = selectionIndices[i];
			Subscription subscription = subscriptionsTable.getObjects().get(selectionIndex);
			// Rows already marked deleted are skipped; if only such rows are selected, the list
			// stays empty and no dialog appears.
			if (!subscription.isMarkedDeleted())
				subscriptionsToBeDeleted.add(subscription);
		}
		
		if (subscriptionsToBeDeleted.size() > 0) {
			// In test mode no dialog is shown, and the deletion proceeds exactly as if the user
			// had answered YES.
			if( ThickClient.isTestMode() ){
				processDeleteSubscriptionConfirmation(SWT.YES, subscriptionsToBeDeleted);
			} else {
				// The message key depends on the count: two or more subscriptions use the multiple
				// message, and exactly one uses the single message.
				ConfirmationDialog confirmDeleteMessageBox = new ConfirmationDialog(
						subscriptionsTable.getParentControl().getShell(),
						Messages.getString(subscriptionsToBeDeleted.size()>1?"SubscriptionsPanel.confirmDelete.multiple.message":"SubscriptionsPanel.confirmDelete.single.message"),
						Messages.getString("SubscriptionsPanel.confirmDelete.title"));
				confirmDeleteMessageBox.open(new ConfirmDeleteSubscriptionCallback(confirmDeleteMessageBox, subscriptionsToBeDeleted));
			}
		} 
	}

	
	/**
	 * Handles the user's decision to delete the channel subscription. 
	 * 
	 * @param response
	 */
	private void processDeleteSubscriptionConfirmation(int response,
			List<Subscription> subscriptionsToBeDeleted) {
		if(response == SWT.YES){
			mainController.deleteSubscriptions(subscriptionsToBeDeleted);
			mainController.refreshSubscriptionPanel();
		}
		// Focus goes back to the table whether or not anything was deleted.
		subscriptionsTable.getTable().setFocus();
	}
	
	/**
	 * Keeps the dialog and the captured list so that, when run, it reads the dialog's answer and
	 * applies it to that same list.
	 */
	private class ConfirmDeleteSubscriptionCallback implements Runnable {
		private ConfirmationDialog confirmDeleteMessageBox;
		private List<Subscription> subscriptionsToBeDeleted;
		
		private ConfirmDeleteSubscriptionCallback (ConfirmationDialog confirmDeleteMessageBox, List<Subscription> subscriptionsToBeDeleted){
			this.subscriptionsToBeDeleted = subscriptionsToBeDeleted;
			this.confirmDeleteMessageBox = confirmDeleteMessageBox;
		}
		
		@Override
		public void run() {
			processDeleteSubscriptionConfirmation(confirmDeleteMessageBox.getResponse(), subscriptionsToBeDeleted);
		}
	}

}
