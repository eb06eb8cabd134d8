/*
 * Opens the edit dialog for the single selected subscription. It passes the subscription that
 * MainController returns for the row's id, not the table's row object itself.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners;

import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.common.listeners.SigMouseListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.EditSubscriptionDialog;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsTable;

public class EditSubsciptionListener extends SigMouseListener {

	protected SubscriptionsTable subscriptionsTable;
	protected MainController mainController = ServiceFactoryImpl.getInstance().getMainController();  
	
	
	public EditSubsciptionListener(SubscriptionsTable subscriptionsTable){
		this.subscriptionsTable = subscriptionsTable;
	}
	
	@Override
	protected void execute() {
	
		int[] selectedIndeces = subscriptionsTable.getTable().getSelectionIndices();
		// With zero rows or several rows selected nothing happens; editing needs exactly one
		// selected row.
		if (selectedIndeces.length == 1) {
			long subscriptionId = subscriptionsTable.getObjects().get(selectedIndeces[0]).getId();
			EditSubscriptionDialog.getInstance(mainController.getSubscription(subscriptionId));
		}
	}
}
