package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.model.FileProperties;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.ConfigurationService;
import com.talveno.mobilize.jte.service.FileReadinessService;
import com.talveno.mobilize.jte.service.PackageCreationRuleService;
import com.talveno.mobilize.jte.service.PackageDefinition;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.TransferService;
import com.talveno.mobilize.jte.service.UploadDirectoriesMonitoringService;
import com.talveno.mobilize.jte.service.listener.adapter.TransferAndSubscriptionServiceListenerAdapter;
import com.talveno.mobilize.jte.utils.DaemonThreadFactory;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Watches the upload folder of every subscription with uploads on, every uploadMonitorPollInterval
 * seconds. A folder whose contents stayed the same, with no file in use, between two scans is
 * ready: the package rules pick an entry, the provider makes a package for it, the entry moves to
 * its own folder under ~/.talveno/upload and a pending upload transfer is saved for the transfer
 * service to run. When the upload has finished
 * (DELIVERING), the delivery of the package is started on a thread of its own and its id stored on
 * the transfer; a delivery the provider refuses (HTTP 403) ends in DELIVERY_FAILURE as an ACL problem.
 */
public class UploadDirectoriesMonitoringServiceImpl extends TransferAndSubscriptionServiceListenerAdapter implements UploadDirectoriesMonitoringService {

	public static final String UPLOAD_STAGING_DIRECTORY = ThickClient.dataDir + "/.talveno/upload";

	protected final Logger logger = Logger.getLogger(UploadDirectoriesMonitoringServiceImpl.class);

	protected ConfigurationService configurationService = null;
	protected SubscriptionService subscriptionService = null;
	protected TransferService transferService = null;
	protected PackageCreationRuleService packageCreationRuleService = null;
	protected FileReadinessService fileReadinessService = null;

	/** Monitored subscriptions by id, and the last scan of each one's folder. */
	protected final Map<Long, Subscription> subscriptions = new ConcurrentHashMap<Long, Subscription>();
	protected final Map<Long, Map<String, FileProperties>> lastScans = new ConcurrentHashMap<Long, Map<String, FileProperties>>();
	protected Timer timer = null;
	protected final ExecutorService deliveryExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory(true));

	@Override
	public synchronized void startMonitoringAllSubscriptions() {
		if (timer != null) {
			return;
		}
		subscriptionService.addListener(this);
		transferService.addListener(this);
		for (Subscription subscription : subscriptionService.getAllSubscriptions()) {
			startOrUpdateMonitoringSubscription(subscription);
		}
		long interval = configurationService.getUploadDirectoryMonitoringPollInterval() * 1000;
		timer = new Timer("Upload Directories Monitor", true);
		timer.schedule(new TimerTask() {
			public void run() {
				scanAll();
			}
		}, interval, interval);
	}

	@Override
	public void startOrUpdateMonitoringSubscription(Subscription subscription) {
		if (subscription.getEnableUpload() && subscription.getUploadPath() != null && !subscription.getUploadPath().trim().isEmpty()) {
			subscriptions.put(subscription.getId(), subscription);
			lastScans.remove(subscription.getId());
		} else {
			stopMonitoringSubscription(subscription);
		}
	}

	@Override
	public void stopMonitoringSubscription(Subscription subscription) {
		subscriptions.remove(subscription.getId());
		lastScans.remove(subscription.getId());
	}

	protected void scanAll() {
		for (Subscription subscription : subscriptions.values()) {
			try {
				scan(subscription);
			} catch (Exception e) {
				logger.error("error scanning upload folder of subscription " + subscription.getId(), e);
			}
		}
	}

	/**
	 * Makes at most one package per scan, and only from a folder that is ready.
	 */
	protected void scan(Subscription subscription) throws Exception {
		File folder = new File(subscription.getUploadPath());
		if (!folder.isDirectory() || !subscriptionService.isGoodSubscriptionId(subscription.getId())) {
			return;
		}
		Map<String, FileProperties> scan = fileReadinessService.getPropertiesForListOfFiles(fileReadinessService.getDirectoryContents(folder.getPath()));
		Map<String, FileProperties> lastScan = lastScans.put(subscription.getId(), scan);
		if (lastScan == null || !fileReadinessService.compareFilePropertyHashMaps(lastScan, scan)) {
			return;
		}
		for (FileProperties fileProperties : scan.values()) {
			if (fileProperties.getInUse()) {
				return;
			}
		}
		for (PackageDefinition packageDefinition : packageCreationRuleService.createPackageDefinitions(Arrays.asList(folder.listFiles()))) {
			createUploadTransfer(subscription, packageDefinition);
			lastScans.remove(subscription.getId());
		}
	}

	protected Transfer createUploadTransfer(Subscription subscription, PackageDefinition packageDefinition) throws Exception {
		long packageId = subscriptionService.createPackage(subscription, packageDefinition);
		File packageDirectory = new File(UPLOAD_STAGING_DIRECTORY, String.valueOf(packageId));
		for (File file : packageDefinition.getFiles()) {
			FileUtils.moveToDirectory(file, packageDirectory, true);
		}
		Transfer transfer = new Transfer();
		transfer.setSubscriptionId(subscription.getId());
		transfer.setChannelId(subscription.getCategoryId());
		transfer.setPackageId(packageId);
		transfer.setPackageName(packageDefinition.getPackageName());
		transfer.setUploadPath(packageDirectory.getAbsolutePath());
		transfer.setStatus(Transfer.StatusType.PENDING.name());
		transfer.setCreatedOn(new Timestamp(System.currentTimeMillis()));
		logger.info("new upload package " + packageId + " from " + subscription.getUploadPath());
		return transferService.saveTransfer(transfer);
	}

	@Override
	public void handlePostUpload(final Transfer transfer, final Subscription subscription, Transfer.StatusType status) {
		if (status != Transfer.StatusType.DELIVERING) {
			return;
		}
		// on its own thread, so the other listeners tell of the upload before a refused delivery is told
		deliveryExecutor.execute(new Runnable() {
			public void run() {
				startDelivery(transfer, subscription);
			}
		});
	}

	protected void startDelivery(Transfer transfer, Subscription subscription) {
		try {
			PackageDefinition packageDefinition = packageCreationRuleService.getPackageDefinitionFromPackageDirectory(new File(transfer.getUploadPath()));
			Long deliveryId = subscriptionService.startPackageDelivery(transfer, subscription, packageDefinition);
			transferService.updateDeliveryId(transfer.getId(), deliveryId);
		} catch (Exception e) {
			logger.error("error starting delivery of package " + transfer.getPackageId(), e);
			if (e.getMessage() != null && e.getMessage().contains("HTTP") && e.getMessage().contains("403")) {
				// the provider refuses the delivery (ACL problem): it fails and is not uploaded again
				transferService.updateStatus(transfer.getId(), Transfer.StatusType.DELIVERY_FAILURE);
				transferService.handlePostUploadFailure(transfer, true);
			}
			// otherwise the delivery id stays -1, so the delivery status task sets the transfer back to PENDING
		}
	}

	@Override
	public void handleSubscriptionAdded(Subscription subscription) {
		startOrUpdateMonitoringSubscription(subscription);
	}

	@Override
	public void handleSubscriptionEdited(Subscription subscription) {
		startOrUpdateMonitoringSubscription(subscription);
	}

	@Override
	public void handleSubscriptionDeleted(Subscription subscription) {
		stopMonitoringSubscription(subscription);
	}

	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	public void setTransferService(TransferService transferService) {
		this.transferService = transferService;
	}

	public void setPackageCreationRuleService(PackageCreationRuleService packageCreationRuleService) {
		this.packageCreationRuleService = packageCreationRuleService;
	}

	public void setFileReadinessService(FileReadinessService fileReadinessService) {
		this.fileReadinessService = fileReadinessService;
	}
}
