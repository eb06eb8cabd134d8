/*
 * Callbacks for subscription service events. They cover property lookups for uploads and
 * downloads, each with a success and an exception form, and new download transfers found by
 * polling, plus the end of a polling pass. They also cover subscription add, edit and delete,
 * package creation, status changes across subscriptions, and running out of authentication
 * retries.
 */
package com.talveno.mobilize.jte.service.listener;

import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;

import java.util.List;
import java.util.Properties;

public interface SubscriptionServiceListener {

    void handleUploadPropertiesSuccess(Transfer uploadTransfer, Subscription subscription, Properties uploadProperties);
    void handleUploadPropertiesException(Transfer uploadTransfer, Subscription subscription, Exception e);

    void handleDownloadPropertiesSuccess(Transfer packageDownloadInfo, Subscription subscription, Properties downloadProperties);
    void handleDownloadPropertiesException(Transfer packageDownloadInfo, Subscription subscription, Exception e);

    void handleAddNewDownloadTransfers(List<Transfer> transfers);
    void handleDonePollingForNewDownloadTransfers(List<Subscription> subscriptions, boolean resetPolling);

    void handleSubscriptionDeleted(Subscription subscription);
    void handleSubscriptionAdded(Subscription subscription);
    void handleSubscriptionEdited(Subscription subscription);

    /**
     * Receives the new package's id on success; failures arrive through
     * handleCreatePackageException instead.
     */
    void handleCreatePackageSuccess(Long packageId);
    void handleCreatePackageException(Exception e);

    void handleSubscriptionsStatusChanged(List<Subscription> subscriptions);
    
    void handleNoMoreAuthRetries(Subscription currentSubscription);

}
