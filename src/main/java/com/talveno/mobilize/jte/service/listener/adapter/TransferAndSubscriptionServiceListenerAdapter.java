/*
 * Lets one object register as both a transfer listener and a subscription listener while
 * overriding only the callbacks it cares about. Every handler here, from both interfaces, has an
 * empty body, so each event not overridden is dropped with no side effect.
 */
package com.talveno.mobilize.jte.service.listener.adapter;

import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.listener.SubscriptionServiceListener;
import com.talveno.mobilize.jte.service.listener.TransferServiceListener;

import java.util.List;
import java.util.Properties;

/**
 * Implements both the TransferServiceListener and the SubscriptionServiceListener with empty handlers.
 *
 */
public class TransferAndSubscriptionServiceListenerAdapter implements TransferServiceListener, SubscriptionServiceListener {

	@Override
	public void handleTransferDeleted(Transfer transfer) {
		
	}

	/**
	 * Progress values, including the byte count with skipped bytes added, are discarded unless a
	 * subclass overrides this.
	 */
	@Override
	public void handleTransferProgressUpdated(Transfer transfer,
			long bytesTransferredPlusSkipped,
			long totalBytes, String activeFilename) {
	}

	@Override
	public void handlePostDownload(Transfer transfer, Transfer.StatusType status) {
		
	}

	@Override
	public void handlePostUpload(Transfer transfer, Subscription subscription, Transfer.StatusType status) {
		
	}

	@Override
	public void handleTransferChanged(Transfer transfer) {
		
	}
	
	/**
	 * The subscription handlers from here to handleSubscriptionEdited match those of
	 * SubscriptionServiceListenerAdapter and are empty too; a change to
	 * SubscriptionServiceListener needs the same edit in both adapters.
	 */
	@Override
	public void handleUploadPropertiesSuccess(Transfer newTransfer, Subscription subscription, Properties uploadProperties) {
		
	}

	@Override
	public void handleUploadPropertiesException(Transfer newTransfer,
			Subscription subscription, Exception exceptionGettingProperties) {
		
	}

	@Override
	public void handleDownloadPropertiesSuccess(Transfer newTransfer, Subscription subscription, Properties downloadProperties) {
		
	}

	/**
	 * Failures passed to either properties-exception handler are swallowed silently by default.
	 */
	@Override
	public void handleDownloadPropertiesException(Transfer newTransfer,
			Subscription subscription, Exception exceptionGettingProperties) {
		
	}	

	@Override
	public void handleAddNewDownloadTransfers(List<Transfer> newTransfers) {
		
	}
	
	@Override
	public void handleDonePollingForNewDownloadTransfers(List<Subscription> subscriptionsWithStatusChanged, boolean newTransfersAdded) {
		
	}

	@Override
	public void handleSubscriptionAdded(Subscription subscription) {
		
	}

	@Override
	public void handleSubscriptionDeleted(Subscription subscription) {
		
	}

	@Override
	public void handleCreatePackageSuccess(Long packageId) {
		
	}

	@Override
	public void handleCreatePackageException(Exception exception) {
		
	}

	@Override
	public void handleSubscriptionsStatusChanged(List<Subscription> subscriptionsWithStatusChanged) {
		
	}

	@Override
	public void handleSubscriptionEdited(Subscription subscription) {
		
	}

	/**
	 * These delivery handlers have no counterpart in SubscriptionServiceListenerAdapter; without
	 * an override, a delivery result is ignored.
	 */
	@Override
	public void handlePostDelivery(Transfer transfer, Subscription subscription, Transfer.StatusType status) {

	}

	@Override
	public void handleUploadDeliverySuccess(Transfer transfer, Subscription subscription) {

	}

	/**
	 * The aclProblem flag and the transfer are discarded here, so a subclass must override this to
	 * surface the failure.
	 */
	@Override
	public void handleUploadDeliveryFailure(Transfer transfer, boolean aclProblem) {

	}

	@Override
	public void handleNoMoreAuthRetries(Subscription subscription) {
		
	}

}
