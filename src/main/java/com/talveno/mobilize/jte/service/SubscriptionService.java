/*
 * Contract for the subscription store and its link to the server. It saves, finds and deletes
 * subscriptions, walks parent and child channels, polls for new downloads and provider info,
 * checks upload and download paths for clashes between subscriptions, and loads per-transfer
 * configuration. Listeners can be added and removed to hear about changes, and an auth retry
 * configuration is exposed.
 */
package com.talveno.mobilize.jte.service;

import com.talveno.mobilize.jte.exception.ObjectNotFoundException;
import com.talveno.mobilize.jte.model.Channel;
import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.listener.SubscriptionServiceListener;
import com.talveno.mobilize.jte.utils.Predicate;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public interface SubscriptionService {

	/**
	 * Outcome reported by saveAndPropagate: whether the subscription was inserted, updated or left
	 * unchanged.
	 */
	public enum SaveAndPropagateAction {
		INSERT, UPDATE, NONE
	}

	// subscription statuses that still allow uploads
	public static List<Subscription.SubscriptionStatusType> subscriptionStatusGoodForUpload = Arrays.asList(
			Subscription.SubscriptionStatusType.GOOD, Subscription.SubscriptionStatusType.CATEGORY_NOT_AVAILABLE,
			Subscription.SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD,
			Subscription.SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_UPLOAD);

	/**
	 * Can fail with the checked ObjectNotFoundException, which every caller must catch or declare.
	 */
	Subscription saveSubscription(Subscription subscription) throws ObjectNotFoundException;

	Subscription getSubscription(Long id);

	Subscription getSubscriptionFromChannelId(Long channelId);

	List<Subscription> getAllSubscriptions();

	void deleteSubscriptions(List<Subscription> subscription);

	List<Subscription> getChildListAsSubscriptionList(Subscription locatedSubscription);

	void addListener(SubscriptionServiceListener listener);

	void removeListener(SubscriptionServiceListener listener);

	void loadDownloadTransferConfig(Transfer transfer);

	void loadUploadTransferConfig(Transfer transfer);

	/**
	 * Takes a boxed Long, while the good ids are also available as a whole set and can be reloaded
	 * from the database by a separate call.
	 */
	boolean isGoodSubscriptionId(Long subscriptionId);

	Set<Long> getGoodSubscriptionIds();

	void updateLastTransferInfo(Transfer transfer, Timestamp ts, Transfer.TransferDownloadQuality quality);

	void setPackageAction(Transfer transfer, Subscription subscription);

	void reloadGoodSubscriptionIdsFromDb();

	void pollForNewDownloadTransfers();

	List<Subscription> getSubscriptionsByPredicate(Predicate<Subscription> subscriptionPredicate);

	SaveAndPropagateAction saveAndPropagate(Subscription subscription);

	void updateLastUpdatedTimestamps(Subscription updatedSubscription);

	/**
	 * createPackage and startPackageDelivery both take a PackageDefinition, return a Long and may
	 * throw any Exception, so callers must handle failure of either step.
	 */
	Long createPackage(Subscription subscription, PackageDefinition packageDefinition) throws Exception;

	Long startPackageDelivery(Transfer transfer, Subscription subscription, PackageDefinition packageDefinition) throws Exception;
	
	List<Subscription> getSubscriptionsByProviderUrl(String url);

	Timestamp getLatestUpdatedFromSubscriptionList(List<Subscription> matchedSubscriptionList);

	List<Channel> getChildListFromSubscription(Subscription subscription) throws Exception;

	List<Channel> getChannelsList(Subscription subscription) throws Exception;

	Subscription currentlySubscribedParent(Long childSubscriptionId);

	boolean hasAvailableSubscriptionSlot();

	List<String> getDistinctProviderUrls();

	void pollForProviderInfo() throws Exception;

	boolean hasChildren(Subscription subscription);

	boolean isSubscribedToChild(Subscription subscription);

	/**
	 * This overload takes an explicit child subscription id as a primitive long, while the
	 * one-argument form takes only the subscription.
	 */
	boolean isSubscribedToChild(Subscription subscription, long childSubscriptionId);

	/**
	 * Each path-conflict check has an overload that also takes a subscription id and one that
	 * takes only the path.
	 */
	List<Subscription> getSubscriptionsInConflictWithUploadPath(String filePath, long subscriptionIdAsLong);

	List<Subscription> getSubscriptionsInConflictWithUploadPath(String filePath);

	List<Subscription> getSubscriptionsInConflictWithDownloadPath(String filePath, long subscriptionId);

	List<Subscription> getSubscriptionsInConflictWithDownloadPath(String filePath);

	/**
	 * Both permission checks throw Exception, so a failed lookup can be reported as an error
	 * rather than only as a false answer.
	 */
	boolean canUserReceivePackages(Subscription subscription) throws Exception;

	boolean canUserSendPackages(Subscription subscription) throws Exception;

	void updateProviderInfo(Provider provider, boolean isFullUpdate) throws Exception;

	/**
	 * Status can be set for subscriptions matched by a provider URL string, or for one
	 * subscription passed directly in the overload below.
	 */
	void updateProviderStatus(String providerUrl, Subscription.SubscriptionStatusType subscriptionStatus);

	void updateProviderStatusBySubscriptionId(Subscription subscription, Subscription.SubscriptionStatusType subscriptionStatus);	
	
	void markSubscriptionAvailableForUploads(Subscription subscription, boolean availableForUploads);
	
	void restartIdentity();

	void deleteChildChannelUpdateHistoryBasedOnSubscriptionId(long subscriptionId);
	
	public AuthRetryConfiguration getAuthRetryConfiguration();
}
