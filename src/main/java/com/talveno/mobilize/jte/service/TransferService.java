/*
 * Contract for managing transfers. It stores and deletes transfers, starts and stops them, records
 * status, progress and delivery ids, and processes pending transfers and upload delivery statuses.
 * It extends SubscriptionServiceListener, so every implementation also receives subscription
 * service events, and it has its own add and remove methods for transfer listeners.
 */
package com.talveno.mobilize.jte.service;

import com.talveno.mobilize.jte.exception.ObjectNotFoundException;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.listener.SubscriptionServiceListener;
import com.talveno.mobilize.jte.service.listener.TransferServiceListener;

import java.util.List;

public interface TransferService extends SubscriptionServiceListener {
	
	Transfer saveTransfer(Transfer transfer) throws ObjectNotFoundException;
	
	List<Transfer> getAllTransfers();
	
	List<Transfer> getAllVisibleTransfers();
	
	Transfer getTransfer(Long id);
	
	void deleteTransfers(List<Transfer> transfer);
	
	void deleteTransfersForSubscription(Subscription subscription);
	
	void startUploadTransfer(Transfer transfer);
	
	void startTransfer(Transfer transfer);
	
	void stopTransfer(Transfer transfer);

	void addListener(TransferServiceListener listener);

	void removeListener(TransferServiceListener listener);

	void updateStatus(Long id, Transfer.StatusType status);

	/**
	 * Takes the old and new subscription ids as primitive longs, so neither can be null.
	 */
	void updateSubscriptionId(long oldId, long newId);

	void updateDeliveryId(Long aLong, Long deliveryId);

	/**
	 * Progress is given as a total byte count, the bytes transferred plus skipped, and the active
	 * file name: the same three values that TransferProgressCache holds.
	 */
	void updateProgress(Transfer transfer, long totalNumberOfBytes, long totalBytesTransferredPlusSkipped,
			String activeFilename);

	void updatePostDownload(Transfer transfer, Subscription subscription, Transfer.StatusType status);

	void updatePostUpload(Transfer transfer, Subscription subscription, Transfer.StatusType status);

	void processPendingTransfers();

	void processUploadDeliveryStatuses();

	int getNumberOfAvailableActiveTransferSlots();

	void updateSubscriptionTransferListIds(List<Subscription> encompassedSubscriptions, long newId);

	void updateTrasfersStatusByStatusList(List<Transfer.StatusType> statuses, Transfer.StatusType replacementStatus);

	/**
	 * Takes an isSuccessful flag together with the transfer, so the caller passes the upload's
	 * outcome in.
	 */
	void handlePostUploadFailure(Transfer transfer, boolean isSuccessful);
	
	void restartIdentity();
	
	void resetDeliveryIds();
	
	List<Transfer> getTransfersForSubscription(Subscription neSubscription);

	void updateTransferDownloadPath(long transferId, String downloadPath);	
}
