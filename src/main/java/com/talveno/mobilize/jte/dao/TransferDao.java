/*
 * Declares the transfer data-access operations: the inherited generic create, read, update and
 * delete, plus lookups by subscription, status list and candidate criteria, and single-purpose
 * updates keyed by a transfer id. Callers hold a TransferDao and never see how these queries are
 * built. The interface keeps no state of its own, and nothing in it requires calls in a set order.
 */
package com.talveno.mobilize.jte.dao;

import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

public interface TransferDao extends GenericDao<Transfer> {
	
	public List<Long> getIdsBySubscriptionId(final long subscriptionId);
    public List<Transfer> getTransfersByStatusList(final List<Transfer.StatusType> statusList);
    public List<Transfer> getPendingTransferCandidates(final int limit, final Set<Long> excludeSubscriptionIds);
    public List<Transfer> getCandidatesForDeliveryStatusUpdate();
    public void deleteTransfersForSubscription(Subscription subscription);

    public List<Transfer> getTransfersForSubscription(Subscription subscription);

    //////////////////////  database update methods - Everyone can update these as needed
    public void updateSubscriptionId(final long transferId, Transfer t);
    public void updateStatus(final long transferId, Transfer.StatusType status);
    public void updateDeliveryId(final long transferId, long deliveryId);

    public void updateCompletedOn(final long id, final Timestamp completedOn);

    public void updateDownloadPath(final long transferId, final String downloadPath);
    
    public void updatePostTransfer(long id, Transfer.StatusType status, Timestamp completedOn, long deliveryId);
    
    public void updateTransferDownloadPath(long id, String downloadPath) ;
    
    public void resetDeliveryIds();
    public List<Transfer> getAllVisible(Integer trans);
}
