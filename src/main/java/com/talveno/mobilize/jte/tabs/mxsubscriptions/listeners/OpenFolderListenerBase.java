/*
 * Opens a folder belonging to the subscription selected in a SubscriptionsTable. execute looks the
 * subscription up again through the subscription service by the row's id. It then asks the
 * subclass's getFileFromPath for the folder and hands that File, with the table's shell, to
 * SigFileSystemPathLauncher.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners;

import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.common.SigFileSystemPathLauncher;
import com.talveno.mobilize.jte.tabs.common.listeners.SigMouseListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsTable;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

public abstract class OpenFolderListenerBase extends SigMouseListener {

	protected SubscriptionsTable subscriptionTable;

	/**
	 * Class constructor accepts a subscription table.
	 * 
	 * @param subscriptionTable
	 */
	public OpenFolderListenerBase(SubscriptionsTable subscriptionTable) {
		this.subscriptionTable = subscriptionTable;
	}

	@Override
	protected void execute() {
		int selectionIndex = subscriptionTable.getTable().getSelectionIndex();
		// getSelectionIndex returns -1 when no row is selected, and then nothing is opened;
		// otherwise only that one reported index is used.
		if (selectionIndex != -1) {
			Long subscriptionId = subscriptionTable.getObjects().get(selectionIndex).getId();
			Subscription subscription = ServiceFactoryImpl.getInstance().getSubscriptionService().getSubscription(subscriptionId);

			// Create a File object using the path from the selected
			// subscription and open the folder.
			File file = getFileFromPath(subscription);
			Shell shell = subscriptionTable.getTable().getShell();
			SigFileSystemPathLauncher launcher = new SigFileSystemPathLauncher();
			launcher.launchFolderLocation(file, shell);
		}
	}

	/**
	 * Each subclass chooses which of the subscription's stored paths becomes the folder to open.
	 */
	protected abstract File getFileFromPath(Subscription subscription);
	
}
