/*
 * Callbacks for transfer service events: deletion, progress and general change of a transfer, and
 * the outcome after upload, upload delivery, download and delivery, with the new status passed for
 * post-upload, post-download and post-delivery.
 */
package com.talveno.mobilize.jte.service.listener;

import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.model.Transfer.StatusType;

public interface TransferServiceListener {

    void handleTransferDeleted(Transfer transfer);
    void handleTransferProgressUpdated(Transfer transfer, long totalTransferred, long totalToTransfer, String message);
    void handleTransferChanged(Transfer transfer);

    void handlePostUpload(Transfer transfer, Subscription subscription, StatusType newStatus);
    void handleUploadDeliverySuccess(Transfer transfer, Subscription subscription);
    void handleUploadDeliveryFailure(Transfer transfer, boolean expectedFailure);
    
    void handlePostDownload(Transfer transfer, StatusType newStatus);

    void handlePostDelivery(Transfer transfer, Subscription subscription, StatusType status);
   
}
