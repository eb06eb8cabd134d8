/*
 * Supplies OpenFolderListenerBase with the selected subscription's download path, so the shared
 * execute logic opens the download folder.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners;

import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsTable;

import java.io.File;

public class OpenDownloadFolderListener extends OpenFolderListenerBase {

	public OpenDownloadFolderListener(SubscriptionsTable subscriptionTable) {
		super(subscriptionTable);
	}

	@Override
	protected File getFileFromPath(Subscription subscription) {
		// The stored path is used as is, with no existence check before it reaches the launcher.
		File file = new File(subscription.getDownloadPath());
		return file;
	}
	
	
}
