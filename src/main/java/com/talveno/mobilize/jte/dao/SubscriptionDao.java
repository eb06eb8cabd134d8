package com.talveno.mobilize.jte.dao;

import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

public interface SubscriptionDao extends GenericDao<Subscription> {

	public Subscription getByName(String name);
	
	/**
	 * The completion time and the downloaded quality are written together for the given
	 * subscription.
	 */
	public void updateLastDownloadInfo(long subscriptionId, Timestamp lastDownloadCompletedOn, Transfer.TransferDownloadQuality lastDownloadedQuality);
	
	/**
	 * Get a list of subscription Ids by providerUurl
	 * @param providerUrl
	 * @return
	 */
	public Set<Long> getSubscriptionIdsByProviderUrl(String providerUrl);
	
	/**
	 * Get all subscriptions associated with provider url
	 * @param providerUrl
	 * @return
	 */
	public List<Subscription> getSubscriptionsByProviderUrl(String providerUrl);

    /**
     * Get a list of subscription ids that are in one of the passed in ProviderStatuses list
     * @param providerStatuses
     * @return
     */
    public Set<Long> getIdsByProviderStatuses(List<Subscription.SubscriptionStatusType> providerStatuses);

    /**
     * Stores the poll outcome. Both timestamps are passed separately because a poll attempt and a
     * successful poll are recorded as different times.
     */
    public void updatePostPollForNewDownloadTransfers(final Long id, final Subscription.SubscriptionStatusType previousProviderStatus,
    		final Timestamp lastPolledOn, final Timestamp lastSuccessfulPolledOn);

    /**
     * Updates one subscription by id. The overload taking a provider url sets the status on every
     * subscription of that provider.
     */
    public void updateProviderStatus(final Long id, final Subscription.SubscriptionStatusType ProviderStatus);
    
    public void updateProviderNameAndPassword(final Long id, final String providerName, final String providerPassword);

    ///////////////////////////////
    // these calls are used to update the database from the Admin ui only
    ///////////////////////////////
    public void updateFieldsEditableFromUi(final Subscription subscription) ;
    
    /**
     * Takes the whole subscription but only updates its timestamps.
     */
    public void updateLastUpdatedTimestamps(Subscription subscription);
    
	public void updateDownloadExistingPackages(Long id, Boolean downloadExistingPackages);

    public List<String> getDistinctProviderUrls();
    /**
     * Get a list of all Provider objects
     * @return
     */
    public Set<Provider> getProviders();
    
    /**
     * Keyed by provider url, so every subscription sharing that url gets the same api version.
     */
    public void updateApiVersion (String providerUrl, String apiVersion);
    
    /**
     * Update the provider status of all subs associated with a provider
     * @param providerUrl - the providerUrl of the provider to update
     * @param status - the new status
     */
    public void updateProviderStatus(String providerUrl, Subscription.SubscriptionStatusType status);
}
