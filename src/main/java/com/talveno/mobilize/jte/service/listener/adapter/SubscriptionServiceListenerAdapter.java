/*
 * Supplies an empty body for every SubscriptionServiceListener callback, so a listener can extend
 * it and override only the subscription events it needs; any callback left alone receives its
 * arguments and does nothing.
 */
package com.talveno.mobilize.jte.service.listener.adapter;

import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.listener.SubscriptionServiceListener;

import java.util.List;
import java.util.Properties;

public class SubscriptionServiceListenerAdapter implements SubscriptionServiceListener {

	@Override
	public void handleUploadPropertiesSuccess(Transfer newTransfer, Subscription subscription, Properties uploadProperties) {
		
	}

	/**
	 * Exceptions passed here are dropped without logging or rethrowing unless a subclass overrides
	 * this method; the same holds for the download variant.
	 */
	@Override
	public void handleUploadPropertiesException(Transfer newTransfer,
			Subscription subscription, Exception exceptionGettingProperties) {
		
	}

	@Override
	public void handleDownloadPropertiesSuccess(Transfer newTransfer, Subscription subscription, Properties downloadProperties) {
		
	}

	@Override
	public void handleDownloadPropertiesException(Transfer newTransfer,
			Subscription subscription, Exception exceptionGettingProperties) {
		
	}
	
	@Override
	public void handleAddNewDownloadTransfers(List<Transfer> newTransfers) {
		
	}
	
	/**
	 * Both arguments, the changed subscriptions and the flag for added transfers, are ignored by
	 * default.
	 */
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
	 * Left empty like the rest, so overriding it is the only way to react to this event.
	 */
	@Override
	public void handleNoMoreAuthRetries(Subscription subscription) {
		
	}

}
