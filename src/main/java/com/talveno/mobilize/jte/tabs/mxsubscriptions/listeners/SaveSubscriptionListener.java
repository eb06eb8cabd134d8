/*
 * Saves the subscription edited in EditSubscriptionDialog. If the subscription polls for children
 * and a child channel is already subscribed, handleEvent asks to replace those child
 * subscriptions; otherwise it clears a stale channel and calls saveSubscription. saveSubscription
 * builds a new Subscription from the dialog and may first ask whether to download existing
 * packages. Each prompt continues in a Runnable callback that reads the dialog's answer, and every
 * saveAndPropagateSubscription call is followed by closing the dialog and refreshing the
 * subscriptions panel.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.dialog.ConfirmationDialog;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.TransferService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.EditSubscriptionDialog;
import com.talveno.mobilize.util.DDSCrypt;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SaveSubscriptionListener implements Listener {

	private EditSubscriptionDialog editSubscriptionDialog = null;
	protected MainController mainController = ServiceFactoryImpl.getInstance().getMainController();
	protected SubscriptionService subscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService();
	protected TransferService transferService = ServiceFactoryImpl.getInstance().getTransferService();

	public SaveSubscriptionListener(EditSubscriptionDialog editSubscriptionDialog) {
		this.editSubscriptionDialog = editSubscriptionDialog;
	}

	public void handleEvent(Event event) {
		// When the replacement prompt is shown, nothing is saved here; saving happens only if its
		// callback receives YES.
		if (editSubscriptionDialog.getSubscription().getPollForChildren() && subscriptionService.isSubscribedToChild(editSubscriptionDialog.getSubscription(), editSubscriptionDialog.getInitialSubscriptionCategoryId())) {
			notifyParentSubscription();
		} else {
			// Clearing first ensures that a channel picked under a different provider URL is not
			// stored alongside the new URL.
			checkClearChannel();
			saveSubscription(false);
		}
	}

	/**
	 * Asks the user to confirm that the existing child channel subscriptions will be removed
	 * and replaced with this channel subscription.
	 * 
	 */
	private boolean notifyParentSubscription() {
		// The user's answer arrives later through ConfirmDeleteChildSubscriptionsCallback, not
		// through this method's return value.
		ConfirmationDialog confirmDeleteChildSubscriptionsDialog = null;
		confirmDeleteChildSubscriptionsDialog = new ConfirmationDialog(editSubscriptionDialog.getShell(),
				Messages.getString("AlertDialog.subscribedToChild.message"),
				Messages.getString("AlertDialog.subscribedToChild.header"));
		confirmDeleteChildSubscriptionsDialog.open(new ConfirmDeleteChildSubscriptionsCallback(confirmDeleteChildSubscriptionsDialog));
		return true;
	}

	/**
	 * Clears the chosen channel when the combo's URL differs from the URL recorded when that
	 * channel was picked. For example, a channel chosen under URL A with the combo now reading B
	 * gets empty text, category id -1 and a null channel name. A null recorded URL leaves
	 * everything unchanged.
	 */
	public void checkClearChannel() {
		if ((editSubscriptionDialog.getProviderUrlForWhichChannelWasSelected() != null ) && 
				(!editSubscriptionDialog.getProviderUrlForWhichChannelWasSelected().equals(editSubscriptionDialog.getProviderUrlCombo().getText(true))) ) {
			editSubscriptionDialog.getChannelChooser().getTextControl().setText("", true);
			editSubscriptionDialog.getSubscription().setCategoryId(-1L);
			editSubscriptionDialog.getSubscription().setChannelName(null);
		}
	}

	/**
	 * Validates the user fields and saves the subscription, first asking whether existing
	 * packages should be downloaded when downloads are enabled.
	 */
	private void saveSubscription(boolean saveLastUpdated) {
		// If validation fails nothing is saved or closed, so the dialog stays open for correction.
		if (editSubscriptionDialog.validate()) {
			// Skips the save if the dialog's shell is already gone, because the widget reads below
			// need a live shell.
			if ((editSubscriptionDialog.getShell() != null) && (!editSubscriptionDialog.getShell().isDisposed())) {
				// A fresh Subscription is assembled instead of saving the dialog's working object:
				// text comes from the widgets, ids and flags from the working object, and status
				// resets to GOOD.
				Subscription subscription = new Subscription();
				subscription.setProviderStatus(Subscription.SubscriptionStatusType.GOOD);
				subscription.setId(editSubscriptionDialog.getSubscription().getId());
				subscription.setCategoryName(editSubscriptionDialog.getChannelNickNameText().getText(true));
				subscription.setName(editSubscriptionDialog.getProviderNickNameText().getText(true));
				// Trims the URL and strips every trailing slash, so a URL ending in "/mx// " is
				// stored ending in "/mx".
				subscription.setMxServerURL(editSubscriptionDialog.getProviderUrlCombo().getText(true).trim().replaceFirst("/*$", ""));
				subscription.setUsername(editSubscriptionDialog.getUsernameText().getText(true));
				// The stored password is what DDSCrypt.encryptWrapper returns for the username and
				// the entered text. The username is set on the previous line so that getUsername
				// can supply it.
				subscription.setPassword(new DDSCrypt().encryptWrapper(subscription.getUsername(), editSubscriptionDialog.getPasswordText().getText(true)));
				subscription.setDownloadPath(editSubscriptionDialog.getDownloadFolderChooser().getTextControl().getText(true));
				subscription.setCategoryId(editSubscriptionDialog.getSubscription().getCategoryId());
				subscription.setNewProviderStatus(editSubscriptionDialog.getSubscription().getNewProviderStatus());
				subscription.setPollForChildren(editSubscriptionDialog.getSubscription().getPollForChildren());
				subscription.setCreateUniqueDownloadDirectory(editSubscriptionDialog.getSubscription().getCreateUniqueDownloadDirectory());
				subscription.setPreserveFileVersion(editSubscriptionDialog.getSubscription().getPreserveFileVersion());
				subscription.setUploadPath(editSubscriptionDialog.getUploadFolderChooser().getTextControl().getText(true));
				subscription.setCanDownload(editSubscriptionDialog.getSubscription().getCanDownload());
				subscription.setCanUpload(editSubscriptionDialog.getSubscription().getCanUpload());
				subscription.setChannelName(editSubscriptionDialog.getSubscription().getChannelName());
				subscription.setEnableDownload(editSubscriptionDialog.getEnableDownloadsCheckboxButton().getSelection());
				subscription.setEnableUpload(editSubscriptionDialog.getEnableUploadsCheckboxButton().getSelection());
				subscription.setLastUpdatedOn(editSubscriptionDialog.getSubscription().getLastUpdatedOn());
				subscription.setLastSkippedUpdatedOn(editSubscriptionDialog.getSubscription().getLastSkippedUpdatedOn());
				
					// Only the child-replacement path passes true. It stamps both timestamps with
					// the current time and writes them through updateLastUpdatedTimestamps before
					// the main save.
					if (saveLastUpdated) {
						Date date = new Date();
						subscription.setLastUpdatedOn(new Timestamp(date.getTime()));
						subscription.setLastSkippedUpdatedOn(new Timestamp(date.getTime()));
						subscriptionService.updateLastUpdatedTimestamps(subscription);
					}
				
				
				Subscription subscriptionBeforeSave = null;
				// The stored version is compared with the new values to detect a change in
				// pollForChildren; it may be null, which the checks below allow for.
				subscriptionBeforeSave = subscriptionService.getSubscription(editSubscriptionDialog.getSubscription().getId());

				// First prompt, shown when downloads are enabled and pollForChildren has just
				// changed from off to on; it uses the message that covers child channels.
				if (subscription.getEnableDownload() && subscriptionBeforeSave != null && !subscriptionBeforeSave.getPollForChildren() && subscription.getPollForChildren()) {
					ConfirmationDialog confirmDownloadExistingPackagesDialog = null;
					confirmDownloadExistingPackagesDialog = new ConfirmationDialog(
							editSubscriptionDialog.getParent(),
							Messages.getString("SubscriptionsPanel.downloadExistingPackagesWithChildren.message"),
							Messages.getString("SubscriptionsPanel.downloadExistingPackages.title"), null);
					confirmDownloadExistingPackagesDialog.open(new ConfirmDownloadExistingPackagesCallback(confirmDownloadExistingPackagesDialog, subscription));
				} else if (subscription.getEnableDownload() && !editSubscriptionDialog.getSubscription().getDownloadExistingPackages() && editSubscriptionDialog.getSubscription().getLastUpdatedOn() == null) {
					// Second prompt, shown when downloads are enabled, the working subscription is
					// not yet set to download existing packages, and its last-updated timestamp is
					// null.
					ConfirmationDialog confirmDownloadExistingPackagesDialog = null;
					confirmDownloadExistingPackagesDialog = new ConfirmationDialog(
							editSubscriptionDialog.getParent(),
							Messages.getString("SubscriptionsPanel.downloadExistingPackages.message"),
							Messages.getString("SubscriptionsPanel.downloadExistingPackages.title"), null);
					confirmDownloadExistingPackagesDialog.open(new ConfirmDownloadExistingPackagesCallback(confirmDownloadExistingPackagesDialog, subscription));
				} else {
					// Switching pollForChildren from on to off deletes this subscription's
					// child-channel update history before the save.
					if (subscriptionBeforeSave != null && subscriptionBeforeSave.getPollForChildren() && !subscription.getPollForChildren()) {
						subscriptionService.deleteChildChannelUpdateHistoryBasedOnSubscriptionId(subscription.getId());
					}
					// When no prompt is needed, the save, close and refresh happen immediately;
					// the prompt paths repeat these steps in
					// processConfirmDownloadExistingPackagesCallback.
					mainController.saveAndPropagateSubscription(subscription);
					editSubscriptionDialog.close();
					mainController.refreshSubscriptionPanel();
				}
			}
		}
	}

	private class ConfirmDownloadExistingPackagesCallback implements Runnable {
		ConfirmationDialog confirmDownloadExistingPackagesDialog;
		Subscription subscription;
		private ConfirmDownloadExistingPackagesCallback(ConfirmationDialog confirmDownloadExistingPackagesDialog, Subscription subscription) {
			this.confirmDownloadExistingPackagesDialog = confirmDownloadExistingPackagesDialog;
			this.subscription = subscription;
		}
		public void run() {
			processConfirmDownloadExistingPackagesCallback(confirmDownloadExistingPackagesDialog.getResponse(), subscription);
		}
	}
	
	/**
	 * If confirmed, marks the subscription to download existing packages and clears its update timestamps.
	 * Then saves the subscription and closes the edit dialog.
	 * @param response
	 * @param subscription
	 */
	private void processConfirmDownloadExistingPackagesCallback(int response, Subscription subscription){
		// YES marks the subscription to download existing packages and clears both timestamps. Any
		// other answer still saves, just without those changes.
		if (response == SWT.YES) {
			subscription.setDownloadExistingPackages(true);
			subscription.setLastUpdatedOn(null);
			subscription.setLastSkippedUpdatedOn(null);
		}
		mainController.saveAndPropagateSubscription(subscription);
		editSubscriptionDialog.close();
		mainController.refreshSubscriptionPanel();
	}

	private class ConfirmDeleteChildSubscriptionsCallback implements Runnable {
		ConfirmationDialog confirmDeleteChildSubscriptionsDialog;
		private ConfirmDeleteChildSubscriptionsCallback(ConfirmationDialog confirmDeleteChildSubscriptionsDialog) {
			this.confirmDeleteChildSubscriptionsDialog = confirmDeleteChildSubscriptionsDialog;
		}
		public void run() {
			processConfirmDeleteChildSubscriptionsCallback(confirmDeleteChildSubscriptionsDialog.getResponse());
		}
	}
	
	/**
	 * Any answer other than YES does nothing, so nothing is saved and the edit dialog stays open.
	 */
	private void processConfirmDeleteChildSubscriptionsCallback(int response) {
		if (response == SWT.YES) {
			// This path bypasses handleEvent's else branch, so channel clearing and validation run
			// here; a failed validation stops before any child subscription is deleted.
			checkClearChannel();
			if (!editSubscriptionDialog.validate()) {
				return;
			}
			Subscription subscription = editSubscriptionDialog.getSubscription();
			// Each child's transfers are deleted first, then the child subscriptions themselves.
			List<Subscription> subscriptionsToDelete = subscriptionService.getChildListAsSubscriptionList(subscription);  
			for(Subscription s  : subscriptionsToDelete){
				transferService.deleteTransfersForSubscription(s);
			}
			subscriptionService.deleteSubscriptions(subscriptionsToDelete);
			// With the id set to -1, saveSubscription copies -1 into the Subscription it builds
			// and also uses -1 when looking up the stored version for comparison.
			editSubscriptionDialog.getSubscription().setId(-1L);
			saveSubscription(true);
		}
	}
}
