/*
 * Builds a blank Subscription for a new entry and passes it to EditSubscriptionDialog.getInstance
 * whenever execute runs.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners;

import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.tabs.common.listeners.SigMouseListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.EditSubscriptionDialog;

public class AddSubsciptionListener extends SigMouseListener {

	@Override
	protected void execute() {
		Subscription subscription = new Subscription();
		subscription.setName("");
		subscription.setMxServerURL("");
		// Category id starts at -1, the same value SaveSubscriptionListener.checkClearChannel
		// writes when it clears a channel; text fields start empty and both permissions start
		// false.
		subscription.setCategoryId(-1L);
		subscription.setCategoryName("");
		subscription.setUsername("");
		subscription.setPassword("");
		subscription.setDownloadPath("");
		subscription.setUploadPath("");
		subscription.setCanDownload(false);
		subscription.setCanUpload(false);
		subscription.setChannelName("");
		subscription.setPassword("");
		EditSubscriptionDialog.getInstance(subscription);
	}
	
}
