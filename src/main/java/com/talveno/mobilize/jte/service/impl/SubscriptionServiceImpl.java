/*
 * Stores subscriptions through two DAOs and polls provider servers over HTTPS for new download
 * deliveries, keeping a provider status for each subscription. Three single-thread executors run
 * the background work: transfer-config fetches, package-action reports and polls. Results reach
 * registered listeners through callbacks. An in-memory set of "good" subscription ids decides
 * whether config fetches and package reports go to the network; it is rebuilt from the database
 * after polls and status changes, and trimmed when a config fetch fails. Writes that must not
 * interleave with a poll's read-merge-write phase lock on the Subscription class object, and a
 * status found for one subscription is spread to others on the same server URL.
 */
package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.dao.ChildChannelUpdateHistoryDao;
import com.talveno.mobilize.jte.dao.SubscriptionDao;
import com.talveno.mobilize.jte.exception.BadCertException;
import com.talveno.mobilize.jte.exception.HttpAuthenticationException;
import com.talveno.mobilize.jte.exception.HttpConnectionException;
import com.talveno.mobilize.jte.exception.ObjectNotFoundException;
import com.talveno.mobilize.jte.exception.ProviderTooOldException;
import com.talveno.mobilize.jte.model.Channel;
import com.talveno.mobilize.jte.model.ChildChannelUpdateHistory;
import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Subscription.SubscriptionStatusType;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.model.Transfer.TransferDownloadQuality;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration.AuthRetrySetting;
import com.talveno.mobilize.jte.service.ConfigurationService;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.PackageDefinition;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.VersionService;
import com.talveno.mobilize.jte.service.listener.SubscriptionServiceListener;
import com.talveno.mobilize.jte.timer.AuthRetryTimer;
import com.talveno.mobilize.jte.utils.DaemonThreadFactory;
import com.talveno.mobilize.jte.utils.Predicate;
import com.talveno.mobilize.jte.utils.SameProviderAccountSubscriptionsPredicate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class SubscriptionServiceImpl implements SubscriptionService {

	/**
	 * Passed as the feature id when updateProviderLicensed builds the licensing-check URL. That
	 * request is made only for API versions that pass the 1.0.0 minimum and are not exactly the
	 * string "1.0.0".
	 */
	protected static final int CHANNEL_PROVIDER_FEATURE_ID = 239;
	protected static final Logger logger = Logger.getLogger(SubscriptionServiceImpl.class);
	/**
	 * Written as a string into every Properties set fetched by getTransferPropertiesFromServer,
	 * under the engine restarts key. Because the put runs after load, it replaces any value the
	 * server sent for that key. The field is protected and non-final, so a subclass can change it.
	 */
	protected int CTE_RESTARTS = 60;

	/**
	 * Counts HTTP 401 poll failures across all subscriptions. computeSubscriptionStatusChange
	 * resets it to 0 when it reaches 3, and also on an IOException whose message lacks HTTP and
	 * 401. A successful poll leaves it unchanged.
	 */
	private int authFailiureCount=0;

    /**
     * Read once, at class initialization, from the messages bundle; parseInt throws if the value
     * is not an integer. hasAvailableSubscriptionSlot compares the row count strictly against it.
     * With a value of 5, four stored rows still report a free slot and five do not.
     */
    public static final Integer MAXIMUM_NUMBER_OF_SUBSCRIPTIONS=Integer.parseInt(Messages.getString("ThickClient.maxNumberOfSubscriptions"));

	protected SubscriptionDao subscriptionDao = null;
	protected ChildChannelUpdateHistoryDao childChannelUpdateHistoryDao = null;
	protected HttpsService httpsService = null;
	protected ConfigurationService configurationService = null;
	protected VersionService versionService = null;
	/**
	 * Holds ids of subscriptions whose provider status is GOOD or one of the three
	 * CATEGORY_NOT_AVAILABLE variants, as last loaded by reloadGoodSubscriptionIdsFromDb. Config
	 * fetches and package-action reports are skipped for any id not in it. Reads and removals lock
	 * on whichever set object the field holds at that moment.
	 */
	protected Set<Long> goodSubscriptionIds = new HashSet<>();
	/**
	 * A plain ArrayList that is iterated from the executor threads as well as from caller threads.
	 * Listeners are invoked in registration order.
	 */
	protected List<SubscriptionServiceListener> listeners = new ArrayList<>();
	/**
	 * Each executor has a single thread, so tasks of one kind run one at a time in submission
	 * order, while the three kinds can run alongside each other. A second
	 * pollForNewDownloadTransfers call queues behind a running poll rather than overlapping it.
	 */
	protected ExecutorService transferConfigExecutorService = Executors.newSingleThreadExecutor(new DaemonThreadFactory(true));
	protected ExecutorService setPackageActionsExecutorService = Executors.newSingleThreadExecutor(new DaemonThreadFactory(true));
	protected ExecutorService pollForNewDownloadTransfersExecutorService = Executors.newSingleThreadExecutor(new DaemonThreadFactory(true));

	@Override
	public void addListener(SubscriptionServiceListener listener) {
		// The equals check ignores duplicate registrations, so each listener receives each
		// callback once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(SubscriptionServiceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Writes straight through the DAO. Unlike saveAndPropagate, it takes no class lock, resets no
	 * status and calls no listener.
	 */
	@Override
	public Subscription saveSubscription(Subscription subscription) throws ObjectNotFoundException {
		return subscriptionDao.save(subscription);
	}

	@Override
	public Subscription getSubscription(Long id) {
		return subscriptionDao.get(id);
	}

	@Override
	public List<Subscription> getAllSubscriptions() {
		return subscriptionDao.getAll();
	}

	/**
	 * Loads every subscription and returns the first whose category id equals the given channel
	 * id, or null if none matches; a null id throws on unboxing. Each call is a full DAO read, so
	 * callers that loop over channels make one read per channel.
	 */
	@Override
	public Subscription getSubscriptionFromChannelId(Long id){
		List<Subscription> subscriptions = getAllSubscriptions();
		for(Subscription subscription : subscriptions){
			if(subscription.getCategoryId() == id.longValue()){
				return subscription;
			}
		}
		return null;
	}

	@Override
	public void deleteChildChannelUpdateHistoryBasedOnSubscriptionId(long id) {
		// Locks on Subscription.class, the same lock the poll's write-back phase holds, so history
		// rows are not removed in the middle of that phase.
		synchronized (Subscription.class) {
			childChannelUpdateHistoryDao.deleteChildChannelUpdateHistoryBySubscriptionId(id);
		}
	}

	@Override
	public void deleteSubscriptions(List<Subscription> subscriptions){
		// For each subscription, the child-channel history is deleted before the row, and
		// listeners are told after each deletion. All of this runs inside the class lock, so a
		// poll's write-back, which re-reads rows under the same lock, sees each deletion complete.
		synchronized (Subscription.class) {
			for(Subscription subscription: subscriptions){
				childChannelUpdateHistoryDao.deleteChildChannelUpdateHistoryBySubscriptionId(subscription.getId());
				subscriptionDao.delete(subscription);
				for (SubscriptionServiceListener listener : listeners) {
					listener.handleSubscriptionDeleted(subscription);
				}
			}
		}
	}

	/**
	 * Flattens the server's channel tree below this subscription's category and keeps only the
	 * channels that already have a local subscription. Returns null when the category could not be
	 * found in the tree or the tree fetch failed.
	 */
	@Override
	public List<Subscription> getChildListAsSubscriptionList(Subscription subscription){
		List<Channel> childSubscriptions = getFullChildListFromSubscription(subscription);
		if(childSubscriptions != null){
			List<Subscription> toDelete = convertChannelListToSubscribedSubscriptionList(childSubscriptions);
			return toDelete;
		}
		return null;
	}


	/**
	 * Drops channels with no matching subscription, so the result may be shorter than the input or
	 * empty, but is never null.
	 */
	private List<Subscription> convertChannelListToSubscribedSubscriptionList(List<Channel> channels){
		List<Subscription> toReturn = new ArrayList<>();
		for(Channel c: channels){
			Subscription subscription = getSubscriptionFromChannelId(c.getId());
			if(subscription != null){
				toReturn.add(subscription);
			}
		}
		return toReturn;
	}

	/**
	 * The DAOs and services are injected through setters and stay null until set; the methods here
	 * dereference them without checks.
	 */
	public void setSubscriptionDao(SubscriptionDao subscriptionDao) {
		this.subscriptionDao = subscriptionDao;
	}

	@Override
	public void updateLastUpdatedTimestamps(Subscription subscription) {
		subscriptionDao.updateLastUpdatedTimestamps(subscription);
	}

	@Override
	public void loadUploadTransferConfig(Transfer transfer) {
		// The subscription is read on the caller's thread, but the fetch and the listener
		// callbacks run later on the config executor. The method therefore returns before any
		// result exists.
		Subscription subscription = subscriptionDao.get(transfer.getSubscriptionId());
		UploadPropertiesRunnable uploadPropertiesRunnable = new UploadPropertiesRunnable(transfer, subscription);
		transferConfigExecutorService.execute(uploadPropertiesRunnable);
	}

	/**
	 * Same hand-off as the upload case, on the same executor, so upload and download config
	 * fetches run one at a time in the order they were requested.
	 */
	@Override
	public void loadDownloadTransferConfig(Transfer transfer) {
		Subscription subscription = subscriptionDao.get(transfer.getSubscriptionId());
		DownloadPropertiesRunnable downloadPropertiesRunnable = new DownloadPropertiesRunnable(transfer, subscription);
		transferConfigExecutorService.execute(downloadPropertiesRunnable);
	}

	/**
	 * Carries the transfer and subscription captured at submit time into the executor thread.
	 */
	protected abstract class TransferPropertiesRunnable implements Runnable {

		protected Transfer transfer = null;;
		protected Subscription subscription = null;

		public TransferPropertiesRunnable(Transfer transfer, Subscription subscription) {
			this.transfer = transfer;
			this.subscription = subscription;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public abstract void run();
	}

	/**
	 * Runs the upload fetch; the catch logs any exception rather than letting it leave run on the
	 * executor's worker thread.
	 */
	protected class UploadPropertiesRunnable extends TransferPropertiesRunnable {

		public UploadPropertiesRunnable(Transfer transfer, Subscription subscription) {
			super(transfer, subscription);
		}

		@Override
		public void run() {
			// processUploadProperties already catches errors from the fetch itself, so this catch
			// covers errors thrown by listener callbacks or by the good-set lookup.
			try {
				processUploadProperties(transfer, subscription);
			} catch (Exception e) {
				logger.error("Unexpected exception: ", e);
			}
		}

	}

	protected class DownloadPropertiesRunnable extends TransferPropertiesRunnable {


		public DownloadPropertiesRunnable(Transfer transfer, Subscription subscription) {
			super(transfer, subscription);
		}

		@Override
		public void run() {
			processDownloadProperties(transfer, subscription);
		}

	}

	/**
	 * If the subscription is not in the good set, no request is made and listeners receive a
	 * success callback with an empty Properties. Any error while building the URL or fetching
	 * takes the exception path instead. The finally block calls exactly one of the two handlers.
	 */
	protected void processUploadProperties(Transfer transfer, Subscription subscription) {
		Properties properties = new Properties();
		Exception exceptionGettingProperties = null;
		try {
			if(isGoodSubscriptionId(subscription.getId())) {
				logger.debug("getting upload properties for transfer: " + transfer);
				String url = httpsService.getJteUploadConfigUrl(subscription, transfer);
				properties = getTransferPropertiesFromServer(url, subscription);
			}
		} catch (Exception e) {
			// Only the transfer is logged here; the exception itself reaches the listeners through
			// processUploadPropertiesException.
			logger.warn("exception occurred getting upload properties for transfer: " + transfer);
			exceptionGettingProperties = e;
		} finally {
			if(exceptionGettingProperties != null) {
				processUploadPropertiesException(transfer, subscription, exceptionGettingProperties);
			} else {
				processUploadPropertiesSuccess(transfer, subscription, properties);
			}
		}
	}

	/**
	 * Mirrors processUploadProperties with the download config URL and the download callbacks,
	 * including the empty-Properties success when the subscription is not in the good set.
	 */
	protected void processDownloadProperties(Transfer transfer, Subscription subscription) {
		Properties properties = new Properties();
		Exception exceptionGettingProperties = null;
		try {
			if(isGoodSubscriptionId(subscription.getId())) {
				logger.debug("getting download properties for transfer: " + transfer);
				String url = httpsService.getJteDownloadConfigUrl(subscription, transfer);
				properties = getTransferPropertiesFromServer(url, subscription);
			}
		} catch (Exception e) {
			logger.warn("exception occurred getting download properties for transfer: " + transfer);
			exceptionGettingProperties = e;
		} finally {
			if(exceptionGettingProperties != null) {
				processDownloadPropertiesException(transfer, subscription, exceptionGettingProperties);
			} else {
				processDownloadPropertiesSuccess(transfer, subscription, properties);
			}
		}
	}

	/**
	 * Connects with the subscription's stored credentials and a false fourth argument, then parses
	 * the response body as java.util.Properties key=value text. The restarts entry is set after
	 * loading, so with CTE_RESTARTS at 60 the entry is always "60", whatever the server sent.
	 */
	protected Properties getTransferPropertiesFromServer(String url, Subscription subscription) throws Exception {
		HttpsURLConnection connection = httpsService.connect(url
				, subscription.getUsername(), subscription.getPassword(), false);
		Properties properties = new Properties();
		properties.load(connection.getInputStream());
		properties.put("com.talveno.interactivetransfer.engine.restarts", String.valueOf(CTE_RESTARTS));

		return properties;
	}

	protected void processUploadPropertiesSuccess(Transfer transfer, Subscription subscription, Properties properties) {
		for(SubscriptionServiceListener listener: listeners) {
			listener.handleUploadPropertiesSuccess(transfer, subscription, properties);
		}
	}

	/**
	 * A config failure removes from the good set every subscription on the same server URL. Later
	 * config fetches and package reports for them are skipped until the next reload from the
	 * database. The stored provider status is not changed here.
	 */
	protected void processUploadPropertiesException(Transfer transfer, Subscription subscription, Exception exceptionGettingProperties) {
		Set<Long> subscriptionIds = subscriptionDao.getSubscriptionIdsByProviderUrl(subscription.getMxServerURL());
		removeGoodSubscriptionIds(subscriptionIds);
		for(SubscriptionServiceListener listener: listeners) {
			listener.handleUploadPropertiesException(transfer, subscription, exceptionGettingProperties);
		}
	}

	protected void processDownloadPropertiesSuccess(Transfer transfer, Subscription subscription, Properties properties) {
		for(SubscriptionServiceListener listener: listeners) {
			listener.handleDownloadPropertiesSuccess(transfer, subscription, properties);
		}
	}

	/**
	 * Same effect as the upload case: every subscription on the failing server URL leaves the good
	 * set before the listeners are told.
	 */
	protected void processDownloadPropertiesException(Transfer transfer, Subscription subscription, Exception exceptionGettingProperties) {
		Set<Long> subscriptionIds = subscriptionDao.getSubscriptionIdsByProviderUrl(subscription.getMxServerURL());
		removeGoodSubscriptionIds(subscriptionIds);
		for(SubscriptionServiceListener listener: listeners) {
			listener.handleDownloadPropertiesException(transfer, subscription, exceptionGettingProperties);
		}
	}

	@Override
	public void reloadGoodSubscriptionIdsFromDb() {
		synchronized (goodSubscriptionIds){
			goodSubscriptionIds = subscriptionDao.getIdsByProviderStatuses(Arrays.asList(new SubscriptionStatusType[]{
					SubscriptionStatusType.GOOD, SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD,
					SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_UPLOAD, SubscriptionStatusType.CATEGORY_NOT_AVAILABLE}));
		}
	}

	@Override
	public boolean isGoodSubscriptionId(Long subscriptionId) {
		synchronized (goodSubscriptionIds) {
			return goodSubscriptionIds.contains(subscriptionId);
		}
	}

	@Override
	public Set<Long> getGoodSubscriptionIds() {
		// Returns the set object held in the field at call time. A later reload assigns a new
		// object, which a reference held by the caller does not see.
		return goodSubscriptionIds;
	}

	protected void removeGoodSubscriptionIds(Set<Long> subscriptionIds) {
		synchronized (goodSubscriptionIds) {
			// A null set from the DAO leaves the good set as it was.
			if (subscriptionIds != null) {
				goodSubscriptionIds.removeAll(subscriptionIds);
			}
		}
	}

	/**
	 * Uses only the transfer's subscription id; the DAO stores the timestamp and quality as that
	 * subscription's last download info.
	 */
	@Override
	public void updateLastTransferInfo(Transfer transfer, Timestamp timestamp, TransferDownloadQuality transferDownloadQuality) {
		subscriptionDao.updateLastDownloadInfo(transfer.getSubscriptionId(), timestamp, transferDownloadQuality);
	}

	/**
	 * The report runs later on its own executor, and doSetPackageAction reads the transfer status
	 * at run time, not at submit time.
	 */
	@Override
	public void setPackageAction(Transfer transfer, Subscription subscription) {
		SetPackageActionRunnable setPackageActionRunnable = new SetPackageActionRunnable(transfer, subscription);
		setPackageActionsExecutorService.execute(setPackageActionRunnable);
	}


	/**
	 * Holds the transfer and subscription for the report; run logs any exception so it does not
	 * leave the worker thread.
	 */
	protected class SetPackageActionRunnable implements Runnable {

		Transfer transfer = null;
		Subscription subscription = null;

		public SetPackageActionRunnable(Transfer transfer, Subscription subscription) {
			this.transfer = transfer;
			this.subscription = subscription;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				doSetPackageAction(transfer, subscription);
			} catch (Exception e) {
				logger.error("Unexpected exception: ", e);
			}
		}

	}

	/**
	 * Chooses the report URL from the transfer's status string. CANCELLED and STOPPED share the
	 * cancelled URL, FAILURE uses the failed URL and SUCCESSFUL the success URL. Any other status
	 * leaves url null and nothing is sent.
	 */
	protected void doSetPackageAction(Transfer transfer, Subscription subscription) {
		logger.debug("setting transfer package action for transferId: " + transfer.getId() + ", subscriptionId: " + subscription.getId());
		try {
			String url = null;

			if(transfer.getStatus().equals(Transfer.StatusType.CANCELLED.toString()) || transfer.getStatus().equals(Transfer.StatusType.STOPPED.toString())) {
				url = httpsService.getPackageDownloadCancelledUrl(subscription, transfer);
			} else if(transfer.getStatus().equals(Transfer.StatusType.FAILURE.toString())) {
				url = httpsService.getPackageDownloadFailedUrl(subscription, transfer);
			} else if(transfer.getStatus().equals(Transfer.StatusType.SUCCESSFUL.toString())) {
				url = httpsService.getPackageDownloadSuccessUrl(subscription, transfer);
			}
			
			// The report is also skipped when the subscription is outside the good set, for
			// example after a config failure on the same server.
			if(url != null && isGoodSubscriptionId(subscription.getId())) {
				HttpsURLConnection connection = httpsService.connect(url, subscription.getUsername(), subscription.getPassword(), false);
				InputStream stream = connection.getInputStream();
				//process the response 
				Boolean success = false;
				JsonFactory f = new JsonFactory();
				JsonParser jp = f.createJsonParser(stream);
				// The first token is the opening brace; the next is either the closing brace of an
				// empty object or the first field name. Only that first field is examined:
				// {"success":true} sets success, while {"other":1,"success":true} leaves it false.
				jp.nextToken(); 
				if (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldname = jp.getCurrentName();
					jp.nextToken(); 
					if("success".equals(fieldname)){
						logger.debug("success: " + jp.getText());
						success = jp.getBooleanValue();
					}
				}
				jp.close();
				
				//if success confirmation wasn't provided, throw an exception
				if(!success) {
					throw new Exception("set package action confirmation not received");
				}
			}
		} catch(Exception e) {
			// Connection errors, parse errors and a missing confirmation all end in this log, so
			// the method never throws from inside the try.
			logger.error("error setting transfer package action for transferId: " + transfer.getId() + ", subscriptionId: " + subscription.getId(), e);
		}
	}

	/**
	 * Returns at once; callers learn the outcome through handleDonePollingForNewDownloadTransfers
	 * and handleSubscriptionsStatusChanged.
	 */
	@Override
	public void pollForNewDownloadTransfers() {
		PollForNewDownloadTransfersRunnable pollForNewDownloadTransfersRunnable = new PollForNewDownloadTransfersRunnable();
		pollForNewDownloadTransfersExecutorService.execute(pollForNewDownloadTransfersRunnable);
	}

	/**
	 * Wraps doPollForNewDownloadTransfers so that anything it lets through is logged on the poll
	 * executor.
	 */
	protected class PollForNewDownloadTransfersRunnable implements Runnable {

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				doPollForNewDownloadTransfers();
			} catch (Exception e) {
				logger.error("Unexpected exception: ", e);
			}
		}

	}

	/**
	 * Builds an unsaved subscription for a child channel. The account, server URL, download path,
	 * name and status come from the parent; the category id and channel name come from the
	 * channel. enableDownload is forced on, so getSubscriptionPollOrPingUrl builds a feed URL
	 * rather than the version URL.
	 */
	public Subscription convertChannelToSubscription(Subscription toHelpConvert, Channel channel){
		Subscription subscription = new Subscription();
		subscription.setChannelName(channel.getName());
		subscription.setName(toHelpConvert.getName());
		subscription.setCategoryId(channel.getId());
		subscription.setDownloadPath(toHelpConvert.getDownloadPath());
		subscription.setEnableDownload(true);
		subscription.setMxServerURL(toHelpConvert.getMxServerURL());
		subscription.setPassword(toHelpConvert.getPassword());
		subscription.setUsername(toHelpConvert.getUsername());
		subscription.setProviderStatus(toHelpConvert.getProviderStatus());
		// Sets the starting point of the poll. When the parent downloads existing packages,
		// lastUpdatedOn stays null, so the URL carries /start/0. Otherwise the stored history for
		// this parent and channel supplies both timestamps. Without a history row, only the
		// parent's lastUpdatedOn is copied and the skipped timestamp stays unset.
		boolean downloadExistingPackages = toHelpConvert.getDownloadExistingPackages();
		subscription.setDownloadExistingPackages(downloadExistingPackages);
		if(downloadExistingPackages){
			subscription.setLastUpdatedOn(null);
		} else {
			ChildChannelUpdateHistory history = childChannelUpdateHistoryDao.getChildChannelUpdateHistoryBySubscriptionId(
					toHelpConvert.getId(),channel.getId());
			if(history != null){
				subscription.setLastUpdatedOn(history.getLastUpdatedOn());
				subscription.setLastSkippedUpdatedOn(history.getLastSkippedUpdatedOn());
			} else {
				subscription.setLastUpdatedOn(toHelpConvert.getLastUpdatedOn());
			}
		}
		return subscription;
	}

	/**
	 * Returns the greatest lastUpdatedOn in the list, or null for an empty list. For example,
	 * timestamps 100, 300 and 200 give 300.
	 */
	@Override
	public Timestamp getLatestUpdatedFromSubscriptionList(List<Subscription> subscriptions) {
		Timestamp latest = null;
		for(Subscription s: subscriptions){
			if(latest == null || s.getLastUpdatedOn().after(latest)){
				latest = s.getLastUpdatedOn();
			}
		}
		return latest;
	}

	/**
	 * Walks the channel tree depth-first. For each channel it polls the channel's feed with the
	 * top parent's credentials and relabels the found transfers with the parent's id and the
	 * channel id. It appends them to the shared list and saves the channel's new timestamps, then
	 * descends into the children. An exception at any channel stops the walk and propagates, so
	 * the caller treats it as a poll failure of the parent.
	 */
	protected void doPollForChildTransfers(List<Channel> channelsList, Subscription topParent, List<Transfer> transfers) throws Exception{
		if(channelsList == null) {
			return;
		}
		InputStream stream = null;
		for(Channel channel : channelsList){
			Subscription subscription = convertChannelToSubscription(topParent, channel);
			String url = getSubscriptionPollOrPingUrl(subscription);
			logger.debug("Channel url is " + url);
			logger.info("Polled for channel "+subscription.getName()+" and receieved the URL " +url );
			HttpsURLConnection connection = httpsService.connect(url, topParent.getUsername()
					, topParent.getPassword(), subscription.getProviderStatus().equals(SubscriptionStatusType.PENDING_CERT_RESOLUTION));
			stream = connection.getInputStream();
			List<Transfer> newTransfers = processSubscriptionPollServerResponse(subscription, stream);
			if(newTransfers != null && newTransfers.size() > 0) {
				for(Transfer transfer: newTransfers) {
					// processSubscriptionPollServerResponse stamped the converted subscription's
					// id; it is replaced with the parent id so the transfers belong to a stored
					// subscription.
					transfer.setSubscriptionId(topParent.getId());
					transfer.setChannelId(channel.getId());
				}
				transfers.addAll(newTransfers);
				// History is saved only when the channel returned at least one transfer. A channel
				// with no new deliveries keeps its earlier stored timestamps, even though the
				// parse updated them on the converted subscription.
				ChildChannelUpdateHistory history = childChannelUpdateHistoryDao.getChildChannelUpdateHistoryBySubscriptionId(topParent.getId(),channel.getId());
				if(history == null){
					history = new ChildChannelUpdateHistory();
				} 
				history.setChannelId(channel.getId());
				history.setSubscriptionId(topParent.getId());
				history.setLastSkippedUpdatedOn(subscription.getLastSkippedUpdatedOn());
				history.setLastUpdatedOn(subscription.getLastUpdatedOn());
				childChannelUpdateHistoryDao.save(history);
			}
			stream.close();
			doPollForChildTransfers(channel.getChildren(),topParent,transfers);
			logger.info("Polled for channel "+channel.getName()+" and the number of found transfers is "+ newTransfers.size());
		}
	}


	/**
	 * Runs in two phases. First, each eligible subscription is polled; its outcome is recorded as
	 * newProviderStatus on the in-memory copy and spread to same-server siblings, and found
	 * transfers are kept per subscription id. Then, under the class lock, fresh database rows are
	 * merged with those outcomes and written back, and listeners receive the transfers. The
	 * finally block reloads the good set and sends both summary callbacks even if the pass failed.
	 */
	protected void doPollForNewDownloadTransfers() {
		logger.debug("Running channel update task");
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		List<Subscription> subscriptionsWithStatusChanged = new ArrayList<Subscription>();
		Map<Long, List<Transfer>> newDownloadTransfersMap = new HashMap<Long, List<Transfer>>();
		boolean newTransfersAdded = false;
		try
		{
			subscriptions = subscriptionDao.getAll();
			for (Subscription subscription : subscriptions) {
				// A non-null newProviderStatus, for example one set earlier in this pass by
				// propagateProviderStatus for a same-server sibling, skips the network call.
				// Subscriptions in LICENSE_PROBLEM or either suspend state are also skipped.
				if (subscription.getNewProviderStatus() == null
						&& subscription.getProviderStatus() != SubscriptionStatusType.LICENSE_PROBLEM
						&& subscription.getProviderStatus() != SubscriptionStatusType.SUSPEND_CERT
						&& subscription.getProviderStatus() != SubscriptionStatusType.SUSPEND_PASSWORD) {
					logger.info("Polled for " + subscription.getName()
							+ " and the last updated on is "
							+ subscription.getLastUpdatedOn());
					InputStream stream = null;
					String url = null;
					try
					{
						url = getSubscriptionPollOrPingUrl(subscription);
						boolean newSubscription = false;
						if (subscription.getLastUpdatedOn() == null) {
							newSubscription = true;
						}
						logger.debug("Channel url is " + url);
						HttpsURLConnection connection = httpsService
								.connect(
										url,
										subscription.getUsername(),
										subscription.getPassword(),
										subscription.getProviderStatus().equals(SubscriptionStatusType.PENDING_CERT_RESOLUTION));
						stream = connection.getInputStream();
						// Any connection that opens without an exception resets the poll interval
						// to 15 if earlier 401 failures raised it, since
						// computeSubscriptionStatusChange adds 45 per failure.
						Integer poolInterval = (int) this.configurationService.getServerPollInterval();
						if (poolInterval != null && !poolInterval.equals(15)) {
							this.configurationService.setServerPoolInterval(15);
						}
						// A response with a content type counts as reachable: the status becomes
						// GOOD and, if downloads are enabled, the body is parsed for deliveries.
						// Without a content type, the category is treated as unavailable.
						if (connection.getContentType() != null) {
							subscription.setNewProviderStatus(SubscriptionStatusType.GOOD);
							if (subscription.getEnableDownload()) {
								List<Transfer> transfers = this.processSubscriptionPollServerResponse(subscription, stream);
								// Child channels are polled after the parent feed and add to the
								// same list. The list is stored under the parent's id only if the
								// whole tree succeeds.
								if (subscription.getPollForChildren()) {
									doPollForChildTransfers(getChildListFromSubscription(subscription),subscription,transfers);
								}
								newDownloadTransfersMap.put(subscription.getId(), transfers);
								// The flag is cleared in the database after the first successful
								// pass, so later polls build their URL from the stored timestamps
								// instead of /start/0.
								if (subscription.getDownloadExistingPackages()) {
									subscriptionDao.updateDownloadExistingPackages(subscription.getId(),false);
								}
							}
						} else {
							// A subscription already unavailable, fully or for upload, becomes
							// fully unavailable; any other becomes unavailable for download only,
							// which keeps its upload state.
							if (subscription.getProviderStatus() == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE
								|| subscription.getProviderStatus() == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_UPLOAD) {
								subscription.setNewProviderStatus(SubscriptionStatusType.CATEGORY_NOT_AVAILABLE);
							} else {
								subscription.setNewProviderStatus(SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD);
							}
						}
					}
					catch (Exception e)
					{
						logger.error("Error processing MX subscription feed for user '" + subscription.getUsername() + "': " + e.getClass().getName() + " - " + e.getMessage());
						// computeSubscriptionStatusChange maps the exception to a status, and may
						// also change the poll interval and the shared 401 counter.
						subscription.setNewProviderStatus(this.computeSubscriptionStatusChange(e, subscription.getProviderStatus()));
						// A retry timer is created only when the result is SUSPEND_PASSWORD,
						// retries are enabled and none is pending. The pending flag is saved at
						// once, so further failures in this or later passes do not start another
						// timer. The timer object is not kept.
						if (subscription.getNewProviderStatus() == SubscriptionStatusType.SUSPEND_PASSWORD) {
							AuthRetryConfiguration authRetryConfiguration = this.configurationService.getAuthRetryConfiguration();
							if (authRetryConfiguration.getAuthRetrySetting() == AuthRetrySetting.ENABLE_AUTH_RETRY && !authRetryConfiguration.isAuthRetriesPending()) {
								new AuthRetryTimer(subscription, authRetryConfiguration, url, httpsService, subscriptionDao, listeners);
								authRetryConfiguration.setAuthRetriesPending(true);
								this.configurationService.setAuthRetryConfiguration(authRetryConfiguration);
							}
						} else {
							// Any other failure outcome clears the pending flag, allowing a later
							// SUSPEND_PASSWORD to start a new timer.
							AuthRetryConfiguration authRetryConfiguration = this.configurationService.getAuthRetryConfiguration();
							authRetryConfiguration.setAuthRetriesPending(false);
							this.configurationService.setAuthRetryConfiguration(authRetryConfiguration);
						}
					}
					finally
					{
						// Runs on success and on failure. Siblings whose newProviderStatus is
						// still null inherit this outcome: those later in the list, and those
						// skipped earlier for their status.
						propagateProviderStatus(subscription, subscriptions);
						if (stream != null) {
							try
							{
								stream.close();
							}
							catch (IOException e)
							{
								//ignore
							}
						}
					}
				} else {
					logger.debug("Skipping Subscription '"+ subscription.getCategoryName() + "' from provider '" + subscription.getName() + "' due to its current state; providerStatus: " + subscription.getProviderStatus() + ", newProviderStatus: " + subscription.getNewProviderStatus());
				}
			}
			// The rows are re-read under the lock because edits or status updates may have changed
			// them during the network phase. The copies from the start of the pass supply only the
			// poll outcome and the timestamps.
			synchronized (Subscription.class) {
				List<Subscription> subscriptionsFromDb = subscriptionDao.getAll();
				Map<Long, Subscription> subscriptionsFromDbMap = null;
				subscriptionsFromDbMap = new HashMap<Long, Subscription>();
				if (subscriptionsFromDb != null) {
					for (Subscription subscription : subscriptionsFromDb) {
						subscriptionsFromDbMap.put(subscription.getId(),
								subscription);
					}
				}
				for (Subscription subscriptionFromStatusCheck : subscriptions) {
					Subscription subscriptionFromDb = subscriptionsFromDbMap
							.get(subscriptionFromStatusCheck.getId());
					//if provider status changed during group status polling
					//the status will probably end up being the same as what is during this run,
					//but we need to ensure some of the fields (e.g. last updated on)
					//don't get overridden by the instance from the run which just executed
					if (subscriptionFromDb != null) {
						SubscriptionStatusType providerStatusBeforeStatusCheck = subscriptionFromStatusCheck
								.getProviderStatus();
						SubscriptionStatusType providerStatusAfterStatusCheck = subscriptionFromStatusCheck
								.getNewProviderStatus();
						SubscriptionStatusType providerStatusFromDb = subscriptionFromDb
								.getProviderStatus();
						// The polled status is applied only when the row still has the status it
						// had before polling; otherwise the newer database status wins. For
						// example, if a row was GOOD at the start and an edit set SUSPEND_CERT
						// meanwhile, a GOOD poll leaves SUSPEND_CERT, though the timestamps are
						// still written.
						if (providerStatusFromDb == providerStatusBeforeStatusCheck
								&& providerStatusAfterStatusCheck != null) {
							// A GOOD poll result does not lift an upload restriction. A row in
							// CATEGORY_NOT_AVAILABLE or CATEGORY_NOT_AVAILABLE_FOR_UPLOAD ends as
							// CATEGORY_NOT_AVAILABLE_FOR_UPLOAD.
							if (providerStatusAfterStatusCheck == SubscriptionStatusType.GOOD
									&& (providerStatusFromDb == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE
									|| providerStatusFromDb == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_UPLOAD)) {
								providerStatusAfterStatusCheck = SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_UPLOAD;
							}
							subscriptionFromDb.setProviderStatus(providerStatusAfterStatusCheck);
							// Compared with the status before the poll, so GOOD to GOOD is not
							// reported, while CATEGORY_NOT_AVAILABLE to
							// CATEGORY_NOT_AVAILABLE_FOR_UPLOAD is.
							if (providerStatusAfterStatusCheck != providerStatusBeforeStatusCheck) {
								subscriptionsWithStatusChanged.add(subscriptionFromDb);
							}
						}
						// Timestamps are copied even when the status was not, so the next poll
						// starts after the deliveries just found. Subscriptions that were not
						// polled write back the values read at the start.
						subscriptionFromDb.setLastUpdatedOn(subscriptionFromStatusCheck.getLastUpdatedOn());
						subscriptionFromDb.setLastSkippedUpdatedOn(subscriptionFromStatusCheck.getLastSkippedUpdatedOn());
						// Listeners are called for each polled subscription, even with an empty
						// list, and newTransfersAdded becomes true if any list is non-empty.
						// Transfers of a subscription deleted during the network phase are
						// dropped, because its row is missing from the map.
						if (newDownloadTransfersMap.containsKey(subscriptionFromDb.getId())) {
							List<Transfer> transfers = newDownloadTransfersMap.get(subscriptionFromDb.getId());
							if (transfers.size() > 0) {
								newTransfersAdded = true;
							}
							for (SubscriptionServiceListener listener : this.listeners) {
								listener.handleAddNewDownloadTransfers(transfers);
							}
						}
						// A single DAO call writes the status and both timestamps together for
						// each subscription still present.
						this.subscriptionDao
								.updatePostPollForNewDownloadTransfers(
										subscriptionFromDb.getId(),
										subscriptionFromDb.getProviderStatus(),
										subscriptionFromDb.getLastUpdatedOn(),
										subscriptionFromDb.getLastSkippedUpdatedOn());
					}
				}
			}
		} catch (Exception e) {
			logger.error("error polling for new transfers and/or propagating subscription status changes", e);
		} finally
		{
			// Runs even after an exception, so the good set matches whatever was written. Both
			// callbacks receive the same list, which is empty if the pass failed before the
			// write-back.
			reloadGoodSubscriptionIdsFromDb();
			for (SubscriptionServiceListener listener : this.listeners) {
				listener.handleDonePollingForNewDownloadTransfers(subscriptionsWithStatusChanged, newTransfersAdded);
			}
			for (SubscriptionServiceListener listener : this.listeners) {
				listener.handleSubscriptionsStatusChanged(subscriptionsWithStatusChanged);
			}
		}
	}

	@Override
	public AuthRetryConfiguration getAuthRetryConfiguration()
	{
		return this.configurationService.getAuthRetryConfiguration();
	}

	/**
	 * Download-enabled subscriptions get a feed URL: /inbox when the category is
	 * Subscription.INBOX_ID, otherwise /channel/<id>. Others get only the API version URL, so
	 * polling them just checks that the server answers.
	 */
	protected String getSubscriptionPollOrPingUrl(Subscription subscription) {
		String url;
		if (subscription.getEnableDownload()) {
			if (subscription.getCategoryId() == Subscription.INBOX_ID) {
				url = httpsService.getFeedUrl(subscription) + "/inbox";
			}else {
				url = httpsService.getFeedUrl(subscription) + "/channel/" + subscription.getCategoryId();
			}
			
			// Each timestamp adds its millis; a null timestamp adds 0 when existing packages are
			// requested, and nothing otherwise. For example, category 42, lastUpdatedOn at 1000
			// ms, no skipped time and downloadExisting false gives feed +
			// "/channel/42/start/1000".
			if(subscription.getLastUpdatedOn() != null) {
				url += "/start/" + subscription.getLastUpdatedOn().getTime();
			} else if(subscription.getDownloadExistingPackages()) {
				url += "/start/0";
			}
			
			if(subscription.getLastSkippedUpdatedOn() != null) {
				url += "/skipped/" + subscription.getLastSkippedUpdatedOn().getTime();
			} else if(subscription.getDownloadExistingPackages()) {
				url += "/skipped/0";
			}
		} else {
			url = httpsService.getApiVersionUrl(subscription);
		}
		return url;
	}

	/*
	 * this code processes the server response to MX feed query a response looks like:
	 * {"version":"1.0.0","size":1,"startDate":1379642000729,"endDate":1379642565976,"skippedEndDate":1379642000728
	 * ,"deliveries":[
	 * {"id":239303,"title":"Test with thumbnail","description":"Test with a thumbnail", "thumbnail": (base 64 binary)}
	 * ]}
	 */  
	protected List<Transfer> processSubscriptionPollServerResponse(Subscription subscription, InputStream stream) throws IOException, JsonParseException {
		List<Transfer> transfers = new ArrayList<Transfer>();
		JsonFactory f = new JsonFactory();
		JsonParser jp = f.createJsonParser(stream);
		jp.nextToken(); 
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			jp.nextToken(); 

			if("version".equals(fieldname)){
				logger.trace("version = " + jp.getText() );
			}else if("size".equals(fieldname)){
				logger.trace("size = " + jp.getText() );
			}else if("startDate".equals(fieldname)){
				logger.trace("startDate = " + jp.getText() );
			}else if("endDate".equals(fieldname)){
				logger.trace("endDate = " + jp.getText() );
				// Only endDate moves lastUpdatedOn; startDate is read just for tracing.
				subscription.setLastUpdatedOn(new Timestamp(jp.getLongValue()));
			}else if("skippedEndDate".equals(fieldname)){
				logger.trace("skippedEndDate = " + jp.getText() );
				subscription.setLastSkippedUpdatedOn(new Timestamp(jp.getLongValue()));
			}else if("deliveries".equals(fieldname))
			{
				while(jp.nextToken() != JsonToken.END_ARRAY)
				{
					Transfer transfer = new Transfer();
					// The transfer joins the list before its fields are read; if parsing throws
					// midway, the exception discards the whole list anyway.
					transfers.add(transfer);
					transfer.setStatus(Transfer.StatusType.PENDING.toString());
					transfer.setCreatedOn(new Timestamp(new Date().getTime()));
					transfer.setSubscriptionId(subscription.getId());
					// Runs on a freshly constructed Transfer, before any JSON field is read, so it
					// tests the Transfer's initial byte count.
					if(transfer.getTotalBytes() == 0) {
						transfer.setCompletedOn(new Timestamp(new Date().getTime()));
					}
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						String namefield = jp.getCurrentName();
						jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

						if ("id".equals(namefield)) {
							transfer.setDeliveryId(jp.getLongValue());
							logger.trace("\tid = " + jp.getLongValue());
						}else if("title".equals(namefield)){
							logger.trace("\ttitle = " + jp.getText()); 
							transfer.setPackageName(jp.getText());
						}else if("description".equals(namefield)){
							logger.trace("\tdescription = " + jp.getText()); 
						}else if("thumbnail".equals(namefield)){
							// getBinaryValue decodes the base64 thumbnail; only the array's string
							// form reaches the trace log, and the bytes are not stored.
							logger.trace("\tthumbnail = " + jp.getBinaryValue());
						}
						else{
							throw new IllegalStateException("Unrecognized field '"+namefield+"'!");
						}
					}
					logger.debug("new package delivery: " +transfer);
				}
			}
			else{
				throw new IllegalStateException("Unrecognized field '"+fieldname+"'!");
			}
		}
		jp.close(); // ensure resources get cleaned up timely and properly
		logger.debug("found " +transfers.size() + " new package deliveries for subscription: " +subscription);
		return transfers;
	}

	/**
	 * Maps a poll failure to a status, starting from GOOD, which is also the result for exceptions
	 * that are neither IOExceptions nor certificate-caused handshake failures. For 401 failures
	 * the interval grows by 45 each time, and the third failure suspends. For example, from 15:
	 * the first 401 gives 60, the second 105, and the third suspends and sets 15.
	 */
	protected SubscriptionStatusType computeSubscriptionStatusChange(Exception e, SubscriptionStatusType oldSubscriptionStatusType) {
		SubscriptionStatusType subscriptionStatusType = SubscriptionStatusType.GOOD;
		// SSLHandshakeException is itself an IOException, so it is tested first; otherwise a
		// certificate failure would be mapped to CONNECTION_PROBLEM. A handshake failure without a
		// certificate cause stays GOOD.
		if (e instanceof SSLHandshakeException) {
			if (e.getCause() instanceof CertificateException) {
				subscriptionStatusType = SubscriptionStatusType.SUSPEND_CERT;
			}
		} else if (e instanceof IOException) {
			String message = e.getMessage();
			// A status already SUSPEND_PASSWORD is returned as is, without touching the counter or
			// the interval.
			if(message.contains("HTTP") && message.contains("401")){ 
				if(oldSubscriptionStatusType == SubscriptionStatusType.SUSPEND_PASSWORD) {
					return SubscriptionStatusType.SUSPEND_PASSWORD;
				}
				authFailiureCount++;
				Integer oldInterval = (int) this.configurationService.getServerPollInterval();
				this.configurationService.setServerPoolInterval(oldInterval + 45);

				if(authFailiureCount == 3) {
					subscriptionStatusType = SubscriptionStatusType.SUSPEND_PASSWORD;		
					authFailiureCount=0;
					this.configurationService.setServerPoolInterval(15);
				} else {
					subscriptionStatusType = SubscriptionStatusType.CONNECTION_PROBLEM;	
				}
			} else {
				// A non-401 IOException ends the 401 count and puts the interval back to 15.
				subscriptionStatusType = SubscriptionStatusType.CONNECTION_PROBLEM;		
				authFailiureCount=0;
				this.configurationService.setServerPoolInterval(15);
			} 

		}
		return subscriptionStatusType;
	}

	/**
	 * Spreads the source's outcome to other subscriptions with the same server URL whose
	 * newProviderStatus is still null. Each rule pairs the source's old and new status with the
	 * target's current status. Combinations that match no rule leave the target unset, so it is
	 * polled on its own.
	 */
	protected void propagateProviderStatus(Subscription sourceSubscription, List<Subscription> subscriptions) {
		//propagate provider status changes to other subscriptions to the same provider that are not already updated
		//in this run by checking for those with the same url and that the providerStatus is not already set
		for (Subscription targetSubscription : subscriptions) {
			if (targetSubscription.getId() != sourceSubscription.getId() && targetSubscription.getNewProviderStatus() == null && targetSubscription.getMxServerURL().equals(sourceSubscription.getMxServerURL())) {
				// Connection recovery: CONNECTION_PROBLEM to GOOD clears targets still in
				// CONNECTION_PROBLEM.
				if (sourceSubscription.getProviderStatus() == SubscriptionStatusType.CONNECTION_PROBLEM && sourceSubscription.getNewProviderStatus() == SubscriptionStatusType.GOOD && targetSubscription.getProviderStatus() == SubscriptionStatusType.CONNECTION_PROBLEM) {
					targetSubscription.setNewProviderStatus(SubscriptionStatusType.GOOD);
				} else if (sourceSubscription.getProviderStatus() == SubscriptionStatusType.GOOD && sourceSubscription.getNewProviderStatus() == SubscriptionStatusType.CONNECTION_PROBLEM && targetSubscription.getProviderStatus() == SubscriptionStatusType.GOOD) {
					targetSubscription.setNewProviderStatus(SubscriptionStatusType.CONNECTION_PROBLEM);
				} else if (sourceSubscription.getProviderStatus() == SubscriptionStatusType.CONNECTION_PROBLEM && sourceSubscription.getNewProviderStatus() == SubscriptionStatusType.CONNECTION_PROBLEM && targetSubscription.getProviderStatus() == SubscriptionStatusType.CONNECTION_PROBLEM) {
					targetSubscription.setNewProviderStatus(SubscriptionStatusType.CONNECTION_PROBLEM);												
				} else if ((sourceSubscription.getProviderStatus() == SubscriptionStatusType.SUSPEND_CERT || sourceSubscription.getProviderStatus() == SubscriptionStatusType.PENDING_CERT_RESOLUTION) && sourceSubscription.getNewProviderStatus() == SubscriptionStatusType.GOOD && targetSubscription.getProviderStatus() != SubscriptionStatusType.SUSPEND_PASSWORD && targetSubscription.getProviderStatus() != SubscriptionStatusType.PENDING_PASSWORD_RESOLUTION) {
					targetSubscription.setNewProviderStatus(SubscriptionStatusType.GOOD);
				} else if ((sourceSubscription.getProviderStatus() == SubscriptionStatusType.CONNECTION_PROBLEM || sourceSubscription.getProviderStatus() == SubscriptionStatusType.GOOD || sourceSubscription.getProviderStatus() == SubscriptionStatusType.PENDING_CERT_RESOLUTION) && sourceSubscription.getNewProviderStatus() == SubscriptionStatusType.SUSPEND_CERT && targetSubscription.getProviderStatus() != SubscriptionStatusType.SUSPEND_PASSWORD && targetSubscription.getProviderStatus() != SubscriptionStatusType.PENDING_PASSWORD_RESOLUTION) {
					targetSubscription.setNewProviderStatus(SubscriptionStatusType.SUSPEND_CERT);
				} else if ((sourceSubscription.getProviderStatus() == SubscriptionStatusType.SUSPEND_PASSWORD || sourceSubscription.getProviderStatus() == SubscriptionStatusType.PENDING_PASSWORD_RESOLUTION) && sourceSubscription.getNewProviderStatus() == SubscriptionStatusType.GOOD && targetSubscription.getProviderStatus() != SubscriptionStatusType.GOOD) {
					propagatePasswordProviderStatus(sourceSubscription, targetSubscription, SubscriptionStatusType.GOOD);
				} else if ((sourceSubscription.getProviderStatus() == SubscriptionStatusType.CONNECTION_PROBLEM || sourceSubscription.getProviderStatus() == SubscriptionStatusType.GOOD || sourceSubscription.getProviderStatus() == SubscriptionStatusType.PENDING_PASSWORD_RESOLUTION || sourceSubscription.getProviderStatus() == SubscriptionStatusType.PENDING_CERT_RESOLUTION) && sourceSubscription.getNewProviderStatus() == SubscriptionStatusType.SUSPEND_PASSWORD && targetSubscription.getProviderStatus() != SubscriptionStatusType.SUSPEND_PASSWORD) {
					propagatePasswordProviderStatus(sourceSubscription, targetSubscription, SubscriptionStatusType.SUSPEND_PASSWORD);
				}
			}
		}
	}

	/**
	 * Only a target whose username and password equal the source's takes the new status. A target
	 * on the same server with other credentials keeps null and is polled on its own.
	 */
	protected void propagatePasswordProviderStatus(Subscription sourceSubscription, Subscription targetSubscription, SubscriptionStatusType subscriptionStatusType) {
		//don't propagate provider status unless this is also our subscription password
		if (targetSubscription.getUsername().equals(sourceSubscription.getUsername()) && targetSubscription.getPassword().equals(sourceSubscription.getPassword())) {
			targetSubscription.setNewProviderStatus(subscriptionStatusType);
		}
	}

	/**
	 * Full DAO read filtered in order; the result is a new list, empty when nothing matches.
	 */
	@Override
	public List<Subscription> getSubscriptionsByPredicate(Predicate<Subscription> predicate) {
		List<Subscription> subscriptions = subscriptionDao.getAll();
		List<Subscription> matchingSubscriptions = new ArrayList<Subscription>();

		for (Subscription subscription : subscriptions) {
			if (predicate.evaluate(subscription)) {
				matchingSubscriptions.add(subscription);				
			}
		}

		return matchingSubscriptions;

	}

	/**
	 * Inserts when the id is -1, updates when the id exists in the database, and does nothing,
	 * returning NONE, for an unknown id. It runs under the class lock, so it does not interleave
	 * with a poll's write-back.
	 */
	@Override
	public SaveAndPropagateAction saveAndPropagate(Subscription subscription) {
		SaveAndPropagateAction saveAction = SaveAndPropagateAction.NONE; 
		synchronized (Subscription.class) {
			long subscriptionId = subscription.getId();
			Subscription subscriptionFromDb = subscriptionId == -1 ? null : getSubscription(subscriptionId);
			// A new subscription starts as GOOD with no download info and no timestamps, so its
			// first poll builds a URL without a start segment unless existing packages are
			// requested.
			if (subscriptionId == -1) {
				saveAction = SaveAndPropagateAction.INSERT;
				subscription.setProviderStatus(SubscriptionStatusType.GOOD);
				subscription.setLastDownloadTime(null);
				subscription.setLastDownloadQuality(Transfer.TransferDownloadQuality.NONE);
				subscription.setLastUpdatedOn(null);
				subscription.setLastSkippedUpdatedOn(null);
				try
				{
					saveSubscription(subscription);
				}
				catch (ObjectNotFoundException e)
				{
					// A not-found error on save is only logged; propagation and the added callback
					// still run.
					logger.debug("object not found exception", e);
				}
				//propagate Name, Password, and ProviderStatus to other subscriptions with the same provider
				propagateProviderInfo(subscription);

				for (SubscriptionServiceListener listener : this.listeners) {
					listener.handleSubscriptionAdded(subscription);
				}
			}  else if (subscriptionFromDb != null) {
				saveAction = SaveAndPropagateAction.UPDATE;
				//don't save the transient properties entered by the user, only what needs to be persisted in the db
				subscriptionDao.updateFieldsEditableFromUi(subscription);

				//propagate Name, Password, and ProviderStatus to other subscriptions with the same provider
				propagateProviderInfo(subscription);
				for (SubscriptionServiceListener listener : this.listeners) {
					listener.handleSubscriptionEdited(subscription);
				}

			}
		}
		return saveAction;
	}

	/**
	 * Finds subscriptions matching SameProviderAccountSubscriptionsPredicate for the source and
	 * writes the source's name and password to each. The source's status is then written to every
	 * row on its server URL, and the good set is reloaded. Nothing happens when there is no match.
	 */
	protected void propagateProviderInfo(Subscription sourceSubscription) {
		List<Subscription> sameProviderAccountSubscriptions = getSubscriptionsByPredicate(new SameProviderAccountSubscriptionsPredicate(sourceSubscription));
		if (sameProviderAccountSubscriptions.size() > 0) {
			// The first match's status, read before any change, stands for the group. Listeners
			// are told only when it differs from the source's status, and the notice covers the
			// matches plus the source.
			SubscriptionStatusType sameProviderAccountStatusBeforeChanges = sameProviderAccountSubscriptions.get(0).getProviderStatus();
			//propagate Name and Password to all subscriptions with the same provider URL and user name
			for (Subscription sameProviderAccountSubscription : sameProviderAccountSubscriptions) {
				subscriptionDao.updateProviderNameAndPassword(sameProviderAccountSubscription.getId(), sourceSubscription.getName(), sourceSubscription.getPassword());
				sameProviderAccountSubscription.setProviderStatus(sourceSubscription.getProviderStatus());
			}
			//propagate ProviderStatus to all subscriptions with the same provider URL
			subscriptionDao.updateProviderStatus(sourceSubscription.getMxServerURL(), sourceSubscription.getProviderStatus());
			reloadGoodSubscriptionIdsFromDb();
			if (sameProviderAccountStatusBeforeChanges != sourceSubscription.getProviderStatus()) {
				sameProviderAccountSubscriptions.add(sourceSubscription);
				for (SubscriptionServiceListener listener : this.listeners) {
					listener.handleSubscriptionsStatusChanged(sameProviderAccountSubscriptions);
				}
			}
		}
	}

	/**
	 * Sends the title and file list as JSON, with every file size 0 because no transfer is given.
	 * It returns the server's packageId, which must be present and an Integer because it is cast
	 * and unboxed.
	 */
	@Override
	public Long createPackage(Subscription subscription
			, PackageDefinition packageDefinition) throws Exception {
		logger.debug("creating new package: " + packageDefinition);
		String url = httpsService.getCreatePackageUrl(
				subscription);
		HttpsURLConnection connection = httpsService.connect(url, subscription.getUsername(), subscription.getPassword()
				, false);
		Map<String, Object> packageData = getPackageMap(null, packageDefinition);
		String body = new ObjectMapper().writeValueAsString(packageData);
		Map<String, Object> responseMap = httpsService.sendApiRequest(connection, body);
		Integer packageId = (Integer)responseMap.get("packageId");
		return (long)packageId;
	}

	/**
	 * Builds the same map as createPackage, but each file entry carries the transfer's bytes saved
	 * as its size, the same value for every file. agentUploadPath is added, and the response's
	 * deliveryId is returned as a long.
	 */
	@Override
	public Long startPackageDelivery(Transfer transfer
			, Subscription subscription, PackageDefinition packageDefinition) throws Exception {
		logger.debug("starting package delivery for: " + transfer + ", " + packageDefinition);
		String url = httpsService.getStartPackageDeliveryUrl(
				subscription, transfer);
		HttpsURLConnection connection = httpsService.connect(url, subscription.getUsername(), subscription.getPassword()
				, false);
		Map<String, Object> packageData = getPackageMap(transfer, packageDefinition);
		packageData.put("agentUploadPath", transfer.getAgentUploadPath());
		// Category 0 addresses a user list holding id 0; any other category addresses a single
		// channel with that id. Only one of the two keys is put into the map.
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> channels = new ArrayList<Map<String, Object>>();
		//categoryId achieved doing packages to myself.. 
		if(subscription.getCategoryId() == 0){
			Map<String, Object> user = new HashMap<String, Object>();
			user.put("id", 0L);
			users.add(user);
			packageData.put("users", users);
		}else{
			Map<String, Object> channel = new HashMap<String, Object>();
			channel.put("id", subscription.getCategoryId());
			channels.add(channel);
			packageData.put("channels", channels);
		}
		String body = new ObjectMapper().writeValueAsString(packageData);
		Map<String, Object> responseMap = httpsService.sendApiRequest(connection, body);
		Integer deliveryId = (Integer)responseMap.get("deliveryId");
		return (long)deliveryId;
	}

	protected Map<String, Object> getPackageMap(Transfer transfer, PackageDefinition packageDefinition) {
		Map<String, Object> packageData = new HashMap<String, Object>();
		packageData.put("title", packageDefinition.getPackageName());
		List<Object> fileList = new ArrayList<Object>();
		for (File file : packageDefinition.getFiles()) {
			Map<String, Object> fileData = new HashMap<String, Object>();
			// Backslashes become forward slashes, so C:\data\a.txt is sent as C:/data/a.txt; the
			// regex "\\\\" matches one backslash.
			fileData.put("name", file.getAbsolutePath().replaceAll("\\\\", "/"));
			if (transfer != null) {
				fileData.put("size", transfer.getBytesSaved());
			} else {
				fileData.put("size", 0L);
			}
			fileData.put("isDirectory", file.isDirectory());
			fileList.add(fileData);
		}
		packageData.put("files", fileList);
		return packageData;
	}

	@Override
	public List<Subscription> getSubscriptionsByProviderUrl(String mxServerURL) {
		return this.subscriptionDao.getSubscriptionsByProviderUrl(mxServerURL);
	}

	/**
	 * A failed tree fetch already yields null in getChannelsList, so both network failures and a
	 * category missing from the tree report false.
	 */
	@Override
	public boolean hasChildren(Subscription subscription) {
		try{
			List<Channel> children = getChildListFromSubscription(subscription);
			if(children == null || children.size() == 0){
				return false;
			}
		}catch(Exception e){
			logger.warn("An Exception has occurred when querying for "+subscription.getName()+"'s children.");
			return false;
		}
		return true;
	}

	/**
	 * Fetches the channel tree once per stored subscription and returns the first subscription
	 * with pollForChildren set whose flattened descendants include the id. Returns null when none
	 * matches or on any error.
	 */
	@Override
	public Subscription currentlySubscribedParent(Long idToCheck){
		List<Subscription> subscriptions;
		try {
			subscriptions = getAllSubscriptions();
			for(Subscription s : subscriptions){
				List<Channel> children = getFullChildListFromSubscription(s);
				if(children != null && children.size() > 0){
					if(s.getPollForChildren()&& channelListContainsId(children,idToCheck)){
						return s;
					}
				}
			}
		} catch (Exception e) {
			logger.warn("An error has occurred when querying for the currentlySubscribedParent "+e.getMessage());
		}
		return null;
	}

	private boolean channelListContainsId(List<Channel> channels, Long idToCheck){
		for(Channel c : channels){
			// Compares longValue so that two equal Long objects match even when they are distinct
			// instances.
			if(c.getId().longValue() == idToCheck.longValue()){
				return true;
			}
		}
		return false;
	}

	/**
	 * getFullChildListFromSubscription already flattens every level, so scanning that list checks
	 * all descendants for a local subscription.
	 */
	@Override
	public boolean isSubscribedToChild(Subscription subscription){
		try{
			List<Channel> children = getFullChildListFromSubscription(subscription);
			if(children == null || children.size() == 0){
				return false;
			}
			return isSubscribedToChildFromChannelList(children);
		}catch(Exception e){
			logger.warn("An Exception has occurred when querying for "+subscription.getName()+"'s children.");
			return false;
		}
	}

	/**
	 * Returns null when the category was not found or the fetch failed. Otherwise it returns a new
	 * list with every descendant channel.
	 */
	private List<Channel> getFullChildListFromSubscription(Subscription s){
		List<Channel> children = getChildListFromSubscription(s);
		if(children!=null){
			return getFullChildListFromSubscriptionHelper(children,new ArrayList<Channel>());
		}
		return null;
	}

	/**
	 * Appends a whole level before recursing into each child, so children [A, B], with A holding
	 * [A1], flatten to [A, B, A1].
	 */
	private List<Channel> getFullChildListFromSubscriptionHelper(List<Channel> children,List<Channel> toReturn){
		toReturn.addAll(children);
		for(Channel c: children){
			if(c.getChildren()!= null && c.getChildren().size() > 0){
				getFullChildListFromSubscriptionHelper(c.getChildren(),toReturn);
			}
		}
		return toReturn;
	}

	/**
	 * Returns true as soon as any channel in the given list has a local subscription; callers pass
	 * the already flattened list.
	 */
	private boolean isSubscribedToChildFromChannelList(List<Channel> children){
		if(children != null){
			for(Channel c: children){
				Subscription isSubscribed = getSubscriptionFromChannelId(c.getId());
				// if any children IS found to exist in the subscription list.
				if(isSubscribed != null){
					return true;
				}
				// if not, try the next level down. 
				isSubscribedToChildFromChannelList(c.getChildren());
			}
		}
		// no mathces found.
		return false;
	}

	//Checks if a children of the given subscription category is currently 
	//subscribed to. If so, returns true. 
	@Override
	public boolean isSubscribedToChild(Subscription subscription, long initialSubscription){
		// Same check as the one-argument form, except that a subscribed channel whose id equals
		// initialSubscription does not count as a match.
		try{
			List<Channel> children = getFullChildListFromSubscription(subscription);
			if(children == null || children.size() == 0){
				return false;
			}
			return isSubscribedToChildFromChannelList(children, initialSubscription);
		}catch(Exception e){
			logger.warn("An Exception has occurred when querying for "+subscription.getName()+"'s children.");
			return false;
		}
	}

	/**
	 * Checks each channel in the flattened list; a subscribed channel with the excluded id is
	 * passed over and the scan continues.
	 */
	private boolean isSubscribedToChildFromChannelList(List<Channel> children, long initialSubscription){
		if(children != null){
			for(Channel c: children){
				Subscription isSubscribed = getSubscriptionFromChannelId(c.getId());
				// if any children IS found to exist in the subscription list.
				if(isSubscribed != null){
					if(c.getId() == initialSubscription){
						//is subscribed EXCEPT for the initial subscription.
					}else return true;
				}
				// if not, try the next level down. 
				isSubscribedToChildFromChannelList(c.getChildren(),initialSubscription);
			}
		}
		// no mathces found.
		return false;
	}

	/**
	 * Fetches the whole tree and returns the children of the node whose id equals the category id.
	 * Returns null if the fetch failed or no node matched.
	 */
	@Override
	public List<Channel> getChildListFromSubscription(Subscription subscription){
		List<Channel> channelList = getChannelsList(subscription);
		long channelId = subscription.getCategoryId();
		List<Channel> childrenFromChannelListForChannelId = getChildrenFromChannelListForChannelId(channelList,channelId);
		return childrenFromChannelListForChannelId;
	}

	/**
	 * Searches depth-first. A direct match returns its children even if the list is empty, but an
	 * empty result from a deeper level counts as not found and the search continues with later
	 * siblings.
	 */
	private List<Channel> getChildrenFromChannelListForChannelId(List<Channel> channelList,long channelId){
		if(channelList != null){
			for(Channel c : channelList){
				if(c.getId() == channelId){
					return c.getChildren();
				}else {
					List<Channel> foundChildrenForGivenChannelId = getChildrenFromChannelListForChannelId(c.getChildren(),channelId);
					if( foundChildrenForGivenChannelId != null && foundChildrenForGivenChannelId.size() > 0 ){
						return foundChildrenForGivenChannelId;
					}
				}
			}
		}
		return null;
	}

	//Returns the channels list from the MX server, based on the credential of that
	//subscription. 
	@Override
	public List<Channel> getChannelsList(Subscription subscription) {
		List<Channel> channelsList = null;
		try{
			String url = httpsService.getChannelsTreeUrl(subscription);
			HttpsURLConnection connection = httpsService.connect(url, subscription.getUsername(), subscription.getPassword(), true);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = httpsService.sendApiRequest(connection);
			channelsList = populateChannelsList(map.get("categories"));

		}catch(Exception e){
			logger.warn("Error when getting te channels list" +  e.getMessage());
		}
		return channelsList;
	}

	/**
	 * Converts the JSON maps recursively. Each id must be an Integer because of the cast, and a
	 * missing canPublish or canRead means false. The recursion yields an empty list for leaves, so
	 * channels built here never have null children.
	 */
	@SuppressWarnings("unchecked")
	private List<Channel> populateChannelsList(Object object) {
		List<Channel> channels = new ArrayList<Channel>();
		if (object != null) {
			for (Object jsonChannel : (List<Object>) object) {
				Map<String, Object> jsonChannelMap = (Map<String, Object>) jsonChannel;
				Channel channel = new Channel();
				channel.setId(((Integer) jsonChannelMap.get("id")).longValue());
				channel.setName((String) jsonChannelMap.get("name"));
				channel.setCanPublish(jsonChannelMap.get("canPublish") == null ? false : ((Boolean) jsonChannelMap.get("canPublish")).booleanValue());
				channel.setCanRead(jsonChannelMap.get("canRead") == null ? false : ((Boolean) jsonChannelMap.get("canRead")).booleanValue());
				channel.setChildren(populateChannelsList(jsonChannelMap.get("children")));
				channels.add(channel);
			}
		}
		return channels;
	}

	/**
	 * Counts all stored rows, child-channel subscriptions included, against the configured
	 * maximum.
	 */
	@Override
	public boolean hasAvailableSubscriptionSlot() {
		return this.subscriptionDao.getNumberOfRows() < MAXIMUM_NUMBER_OF_SUBSCRIPTIONS;
	}

	@Override
	public List<String> getDistinctProviderUrls() {
		return subscriptionDao.getDistinctProviderUrls();
	}

	/**
	 * Handles each provider in turn. A failure in updateProviderInfo propagates, which stops the
	 * remaining providers and skips the final notification. Status changes are collected over all
	 * providers and sent to the listeners once, at the end.
	 */
	@Override
	public void pollForProviderInfo() throws Exception{
		Set<Provider> providers = this.subscriptionDao.getProviders();
		List<Subscription> subscriptionsWithStatusChanged = new ArrayList<Subscription>();
		for(Provider provider : providers){
			updateProviderInfo(provider, false);
			synchronized (Subscription.class) {
				subscriptionDao.updateApiVersion(provider.getMxServerUrl(),
						provider.getApiVersion());
				// The licence result changes status only for providers at API version 2.0.0 or
				// above; the version itself is stored for every provider that answered.
				if (versionService.isVersionEqualOrGreater(provider.getApiVersion(), "2.0.0")) {
					List<Subscription> origSubscriptions = subscriptionDao.getSubscriptionsByProviderUrl(provider.getMxServerUrl());
					if(origSubscriptions.size() > 0) {
						if (provider.getIsLicensed()) {
							// The first row's status stands for every row on that server URL; all
							// rows switch only when it disagrees with the licence result.
							if(origSubscriptions.get(0).
									getProviderStatus() == SubscriptionStatusType.LICENSE_PROBLEM) {
								subscriptionDao.updateProviderStatus(provider.getMxServerUrl(), SubscriptionStatusType.GOOD);
								reloadGoodSubscriptionIdsFromDb();
								for(Subscription origSubscription : origSubscriptions) {
									origSubscription.setProviderStatus(SubscriptionStatusType.GOOD);
								}
								subscriptionsWithStatusChanged.addAll(origSubscriptions);
							}
						} else {
							if(origSubscriptions.get(0).
									getProviderStatus() != SubscriptionStatusType.LICENSE_PROBLEM) {
								subscriptionDao.updateProviderStatus(provider.getMxServerUrl(), SubscriptionStatusType.LICENSE_PROBLEM);
								reloadGoodSubscriptionIdsFromDb();
								for(Subscription origSubscription : origSubscriptions) {
									origSubscription.setProviderStatus(SubscriptionStatusType.LICENSE_PROBLEM);
								}
								subscriptionsWithStatusChanged.addAll(origSubscriptions);
							}
						}
					}
				}
			}
		}
		if (subscriptionsWithStatusChanged.size() > 0) {
			for (SubscriptionServiceListener listener : listeners) {
				listener.handleSubscriptionsStatusChanged(subscriptionsWithStatusChanged);
			}
		}
	}

	/**
	 * Fetches apiversion, stores it on the provider, then sets the licensed flag. A null response
	 * map leaves the provider unchanged without error. Every failure, including a missing version
	 * and errors from updateProviderLicensed, is rethrown as one of four typed exceptions.
	 */
	@Override
	public  void updateProviderInfo(Provider provider, boolean acceptCert) throws Exception{
		String apiVersionString = null;
		HttpsURLConnection connection = null;
		Map<String, Object> map = null;
		String  url = httpsService.getApiVersionUrl(provider);
		try {
			connection = httpsService.connect(url, provider.getUsername(), 
					provider.getPassword(), acceptCert);
			map = httpsService.sendApiRequest(connection);
			if(map != null){
				apiVersionString = (String)map.get("apiversion");
				if(apiVersionString == null){
					throw new Exception("Unspecified server error. Api version is null.");
				}
				provider.setApiVersion(apiVersionString);
				updateProviderLicensed(provider);
			}
		} catch (Exception exception) {
			logger.error("Failed to poll provider for information, provider: " + provider.getMxServerUrl(), exception);
			String exceptionMessage = exception.getMessage();
			// Tested in order: FileNotFoundException first, then a certificate cause, then a
			// message with HTTP and 401, and anything else last. The "Api version is null" message
			// matches none of the first three, so it ends as HttpConnectionException.
			if(exception instanceof FileNotFoundException){
				logger.warn("Provider version too old: "+provider.getMxServerUrl());
				throw new ProviderTooOldException("Provider version too old: "+provider.getMxServerUrl());
			}else if(exception.getCause() instanceof CertificateException){
				logger.warn("Certificate problem for provider: "+provider.getMxServerUrl());
				throw new BadCertException("Bad cert exception: "+provider.getMxServerUrl()); 
			}else if(exceptionMessage.contains("HTTP") && exceptionMessage.contains("401")){
				logger.warn("Authentication problem for provider: "+provider.getMxServerUrl());
				throw new HttpAuthenticationException("Failed to authenticate to Provider: " + provider.getMxServerUrl()); 
			}else{
				logger.warn("Connection problem for provider: "+provider.getMxServerUrl());
				throw new HttpConnectionException("Failed to connect to Provider: " + provider.getMxServerUrl());
			}
		}
	}

	/**
	 * Versions below 1.0.0 are unlicensed and versions exactly "1.0.0" are licensed, both without
	 * a request. Any higher version, for example "2.1.0", asks the server, and a missing
	 * islicensed value means false.
	 */
	private void updateProviderLicensed(Provider provider) throws Exception{
		if (provider.getApiVersion() == null){
			throw new Exception("provider.getApiVersion() is null");
		}
		if (!versionService.isVersionEqualOrGreater(provider.getApiVersion(),"1.0.0")) {
			provider.setIsLicensed(false);
		}
		else if (provider.getApiVersion().equals("1.0.0")) {
			provider.setIsLicensed(true);
		}
		else {
			String url = httpsService.getIsLicensedUrl(provider,
					CHANNEL_PROVIDER_FEATURE_ID);
			Map<String, Object> map = null;
			boolean isProviderLicensed = false;
			try {
				HttpsURLConnection connection = httpsService.connect(url,
						provider.getUsername(), provider.getPassword(), false);
				map = httpsService.sendApiRequest(connection);
				if (map != null) {
					Boolean isLicensed = (Boolean) map.get("islicensed");
					if (isLicensed != null) {
						isProviderLicensed = isLicensed;
					}
				}
				provider.setIsLicensed(isProviderLicensed);
			} catch (Exception e) {
				logger.error(
						"Fail to poll provider for information: provider URL = "
								+ provider.getMxServerUrl(), e);
				throw e;
			}
		}
	}

	/**
	 * Compares with the stored row rather than the passed object, and writes only when they
	 * differ. The listener notice is sent after the lock is released and carries the passed
	 * subscription. If the row is missing, nothing happens.
	 */
	@Override
	public void updateProviderStatusBySubscriptionId(Subscription subscription, SubscriptionStatusType providerStatus) {
		boolean statusChanged = false;
		synchronized (Subscription.class) {
			Subscription subscriptionInDb = this.subscriptionDao.get(subscription.getId());
			if (subscriptionInDb != null && subscriptionInDb.getProviderStatus() != providerStatus) {
				statusChanged = true;
				this.subscriptionDao.updateProviderStatus(Long.valueOf(subscription.getId()), providerStatus);
			}
		}
		if (statusChanged) {
			for (SubscriptionServiceListener listener : listeners) {
				listener.handleSubscriptionsStatusChanged(Arrays.asList(new Subscription[] {subscription}));
			}
		}
	}

	@Override
	public List<Subscription> getSubscriptionsInConflictWithUploadPath(String uploadPath) {
		return getSubscriptionsInConflictWithUploadPath(uploadPath, -1);		
	}

	/**
	 * Paths are made absolute and lower-case and end in a separator before comparison. An existing
	 * upload path conflicts if either path is a prefix of the other; a download path conflicts if
	 * it lies inside the new upload path. The trailing separator keeps /data/up/ from matching
	 * /data/upload/.
	 */
	@Override
	public List<Subscription> getSubscriptionsInConflictWithUploadPath(String uploadPath, long subscriptionId) {
		List<Subscription> subscriptions = new ArrayList<Subscription>();
		if ((uploadPath != null) && (!uploadPath.isEmpty())) {
			logger.debug("Checking to see if upload path '" + uploadPath + "' conflicts with other paths in the system");

			String dirSep = System.getProperty("file.separator");

			// Lower-casing makes the comparison ignore case, so C:\Data and c:\data are treated as
			// the same folder.
			uploadPath = new File(uploadPath).getAbsolutePath().toLowerCase();
			if (!uploadPath.endsWith(dirSep)) {
				uploadPath += dirSep;
			}
			if (!uploadPath.trim().isEmpty()) {				
				List<Subscription> allSubscriptions = getAllSubscriptions();
				for (Subscription subscriptionInDb : allSubscriptions) {
					// The id filter applies only to the upload check. The download-path check
					// below sits outside it, so it also runs against the subscription whose id was
					// passed.
					if (subscriptionInDb.getId() != subscriptionId && subscriptionInDb.getUploadPath() != null) {
						String uploadPathInDb = "";
						if (!subscriptionInDb.getUploadPath().equals("")) {
							uploadPathInDb = new File(subscriptionInDb.getUploadPath()).getAbsolutePath().toLowerCase();
						}
						if (!uploadPathInDb.equals("")) {
							if (!uploadPathInDb.endsWith(dirSep)) {
								uploadPathInDb += dirSep;
							}
							if ((!uploadPathInDb.equals("")) && (uploadPathInDb.startsWith(uploadPath) || uploadPath.startsWith(uploadPathInDb))) {
								logger.warn("Upload path '" + uploadPath + "' conflicts with upload directory for existing subscription: "
										+ " id=" + subscriptionInDb.getId() + " name:" + subscriptionInDb.getName());
								subscriptions.add(subscriptionInDb);
								// Skips the download check once the upload path matched, so each
								// subscription is listed at most once.
								continue;
							}
						}
					}

					if (subscriptionInDb.getDownloadPath() != null) {
						String downloadPathInDb = new File(subscriptionInDb.getDownloadPath()).getAbsolutePath().toLowerCase();
						if (!downloadPathInDb.endsWith(dirSep)) {
							downloadPathInDb += dirSep;
						}
						if (downloadPathInDb.startsWith(uploadPath))  
						{							
							logger.warn("Upload path '" + uploadPath + "' conflicts with download directory for existing subscription: "
									+ " id=" + subscriptionInDb.getId() + " name:" + subscriptionInDb.getName());
							subscriptions.add(subscriptionInDb);
						}
					}
				}
				logger.debug("Number of subscriptions using this path:  " + subscriptions.size());
			}
		}

		return subscriptions;
	}

	@Override
	public List<Subscription> getSubscriptionsInConflictWithDownloadPath(String downloadPath) {
		return getSubscriptionsInConflictWithDownloadPath(downloadPath, -1);
	}

	/**
	 * Checks only existing upload paths, in one direction: the new download path must lie inside
	 * one. For example, upload /data/in with download /data/in/sub conflicts, while download /data
	 * does not.
	 */
	@Override
	public List<Subscription> getSubscriptionsInConflictWithDownloadPath(String downloadPath, long subscriptionId) {
		List<Subscription> subscriptions = new ArrayList<Subscription>();

		if ((downloadPath != null) && (!downloadPath.isEmpty())) {
			logger.debug("Checking to see if download path '" + downloadPath + "' conflicts with other paths in the system");

			String dirSep = System.getProperty("file.separator");

			downloadPath = new File(downloadPath).getAbsolutePath().toLowerCase();
			if (!downloadPath.endsWith(dirSep)) {
				downloadPath += dirSep;
			}

			if (!downloadPath.trim().isEmpty()) {
				List<Subscription> allSubscriptions = getAllSubscriptions();
				for (Subscription subscriptionInDb : allSubscriptions) {
					if (subscriptionInDb.getId() != subscriptionId) {
						// Download paths of other subscriptions are not compared here, so two
						// subscriptions may share a download folder.
						if (subscriptionInDb.getUploadPath() != null) {
							String uploadPathInDb = "";
							if (!subscriptionInDb.getUploadPath().equals("")) {
								uploadPathInDb = new File(subscriptionInDb.getUploadPath()).getAbsolutePath().toLowerCase();
							}
							if (!uploadPathInDb.equals("")) { 
								if (!uploadPathInDb.endsWith(dirSep)) {
									uploadPathInDb += dirSep;
								}

								// do we need to do this check in both directions like we do in the getSubscriptionsInConflictWithUploadPath? 
								if ((!uploadPathInDb.equals("")) && (downloadPath.startsWith(uploadPathInDb))) {
									logger.warn("Download path '" + downloadPath + "' conflicts with upload directory for existing subscription: "
											+ " id=" + subscriptionInDb.getId() + " name:" + subscriptionInDb.getName());
									subscriptions.add(subscriptionInDb);
								}
							}
						}
					}
				}
			}
			logger.debug("Number of subscriptions using this path:  " + subscriptions.size());
		}

		return subscriptions;
	}

	/**
	 * Connects with a true fourth argument; a missing canreceive value means false. Network and
	 * parse errors propagate to the caller.
	 */
	@Override
	public boolean canUserReceivePackages(Subscription subscription) throws Exception{
		boolean canReceive = false;
		String url = httpsService.getCanUserReceievePackagesUrl(subscription);
		HttpsURLConnection connection = httpsService.connect(url,  subscription.getUsername(), subscription.getPassword()
				, true);
		@SuppressWarnings("unchecked")
		Map<String, Object> map = httpsService.sendApiRequest(connection);
		canReceive = (map.get("canreceive") == null ? false : ((Boolean) map.get("canreceive")).booleanValue());
		return canReceive;
	}

	/**
	 * Mirrors canUserReceivePackages with the cansend field; a missing value means false.
	 */
	@Override
	public boolean canUserSendPackages(Subscription subscription) throws Exception{
		boolean canSend = false;
		String url = httpsService.getCanUserSendPackagesUrl(subscription);
		HttpsURLConnection connection = httpsService.connect(url,  subscription.getUsername(), subscription.getPassword()
				, true);
		@SuppressWarnings("unchecked")
		Map<String, Object> map = httpsService.sendApiRequest(connection);
		canSend = (map.get("cansend") == null ? false : ((Boolean) map.get("cansend")).booleanValue());
		return canSend;
	}

	public void setHttpsService(HttpsService httpsService) {
		this.httpsService = httpsService;
	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	/**
	 * Writes by server URL only. Unlike propagateProviderInfo, it neither reloads the good set nor
	 * notifies listeners.
	 */
	@Override
	public void updateProviderStatus(String url, SubscriptionStatusType providerStatus) {
		subscriptionDao.updateProviderStatus(url, providerStatus);
	}

	/**
	 * Combines the upload flag with the download availability held in the current status.
	 * Available: fully or download-unavailable states become CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD,
	 * and anything else, even CONNECTION_PROBLEM, becomes GOOD. Not available:
	 * CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD becomes CATEGORY_NOT_AVAILABLE, and anything else
	 * becomes CATEGORY_NOT_AVAILABLE_FOR_UPLOAD.
	 */
	@Override
	public void markSubscriptionAvailableForUploads(Subscription subscription, boolean availableForUploads) {
		if (availableForUploads) {
			if (subscription.getProviderStatus() != SubscriptionStatusType.CATEGORY_NOT_AVAILABLE &&
					subscription.getProviderStatus() != SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD) {
				subscription.setProviderStatus(SubscriptionStatusType.GOOD);
			} else {
				subscription.setProviderStatus(SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD);
			}
		} else {
			if (subscription.getProviderStatus() == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD) {
				subscription.setProviderStatus(SubscriptionStatusType.CATEGORY_NOT_AVAILABLE);
			} else {
				subscription.setProviderStatus(SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_UPLOAD);
			}			
		}
		// Persists the status and notifies listeners only if it differs from the stored row; the
		// reload then brings the good set up to date.
		updateProviderStatusBySubscriptionId(subscription, subscription.getProviderStatus());
		reloadGoodSubscriptionIdsFromDb();
	}

	/**
	 * Runs under the class lock so the identity reset does not interleave with a poll's write-back
	 * or with saveAndPropagate.
	 */
	@Override
	public void restartIdentity()
	{	
		synchronized (Subscription.class) {
			this.subscriptionDao.restartIdentityColumn();
		}
	}

	public void setChildChannelUpdateHistoryDao (ChildChannelUpdateHistoryDao childChannelUpdateHistoryDao){
		this.childChannelUpdateHistoryDao = childChannelUpdateHistoryDao;
	}
}
