/*
 * Connects the SWT tables, panels and tray notifier to the transfer, subscription and
 * configuration services by registering itself as a listener and turning service callbacks into UI
 * refreshes and tray notifications. Four single-thread scheduled executors drive the background
 * work: pending transfers, upload delivery statuses, provider info, and a one-shot download poll
 * that re-arms itself each time a poll finishes. All service and widget handles come in through
 * setters and must be set before init and the start/schedule methods are called. Listener
 * callbacks may arrive off the UI thread, so widget work is passed to Display.asyncExec. After a
 * successful download, it can also move files out of the transfer's own directory.
 */
package com.talveno.mobilize.jte.controller;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.exception.ObjectNotFoundException;
import com.talveno.mobilize.jte.model.Notification;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.model.TransferNotification;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration;
import com.talveno.mobilize.jte.service.ConfigurationService;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.TransferService;
import com.talveno.mobilize.jte.service.impl.TrayItemNotificationServiceImpl;
import com.talveno.mobilize.jte.service.listener.adapter.TransferAndSubscriptionServiceListenerAdapter;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsPanel;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsTable;
import com.talveno.mobilize.jte.tabs.transfers.TransfersPanel;
import com.talveno.mobilize.jte.tabs.transfers.TransfersTable;
import com.talveno.mobilize.jte.utils.DaemonThreadFactory;
import com.talveno.mobilize.jte.utils.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * The MainController is the 'glue' between the different UI components and the
 * different services which can act on information from those components.
 * <p>
 * It also allows for logic which doesn't fit within a single service.
 */
public class MainController extends TransferAndSubscriptionServiceListenerAdapter {

    protected static final Logger logger = Logger.getLogger(MainController.class);

    // handles to all of the different services
    protected TransferService transferService = null;
    protected SubscriptionService subscriptionService = null;
    protected ConfigurationService configurationService = null;

    // Need handles to the GUI components which will need to be refreshed
    protected TransfersTable transfersTable = null;
    protected TransfersPanel transfersPanel = null;
    protected SubscriptionsTable subscriptionsTable = null;
    protected SubscriptionsPanel subscriptionsPanel = null;

    // Handles TrayItem notifications
    protected TrayItemNotificationServiceImpl trayItemNotificationService = null;

    // ExecutorServices for threads for each of the different recurring tasks
    protected ScheduledExecutorService processPendingTransfersExecutorService = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(true));
    /**
     * Each recurring task gets its own pool of one thread, so a slow pass of one task never holds
     * back another, and runs of the same task never overlap.
     */
    protected ScheduledExecutorService processUploadDeliveryStatusesExecutorService = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(true));
    protected ScheduledExecutorService pollForNewDownloadTransfersExecutorService = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(true));
    protected ScheduledExecutorService pollForProviderInfoExecutorService = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(true));

    /**
     * Requires transferService and subscriptionService to be set already. The subscription service
     * reports both to the transfer service and to this controller, so subscription events reach
     * both listeners.
     */
    public void init() throws Exception {
        // hook up the services to listen to each other
        transferService.addListener(this);
        subscriptionService.addListener(transferService);
        subscriptionService.addListener(this);
    }

    public void startProcessingPendingTransfers() {
        // The subscription id cache is reloaded before the first run, and the first run starts
        // with no initial delay.
        subscriptionService.reloadGoodSubscriptionIdsFromDb();
        // With a fixed delay, the next run starts one second after the previous run ends, not on a
        // fixed clock beat.
        processPendingTransfersExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // The catch keeps the periodic task alive, because an exception that escapes run()
                // cancels every later run of a scheduled-with-fixed-delay task.
                try {
                    transferService.processPendingTransfers();
                } catch (Exception e) {
                    logger.error("Unexpected exception: ", e);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void startProcessingUploadDeliveryStatuses() {
        subscriptionService.reloadGoodSubscriptionIdsFromDb();
        // Same pattern as pending transfers, but delivery statuses are rechecked five seconds
        // after each pass ends, and exceptions are logged so the schedule keeps going.
        processUploadDeliveryStatusesExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    transferService.processUploadDeliveryStatuses();
                } catch (Exception e) {
                    logger.error("Unexpected exception: ", e);
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    public void schedulePollForNewDownloadTransfers() {
        // This is a one-shot schedule, not a periodic one.
        // handleDonePollingForNewDownloadTransfers calls this method again, so each poll arms the
        // next one, and the interval is re-read from configuration every cycle.
        pollForNewDownloadTransfersExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    subscriptionService.pollForNewDownloadTransfers();
                } catch (Exception e) {
                    logger.error("Unexpected exception: ", e);
                }
            }
        }, configurationService.getServerPollInterval(), TimeUnit.SECONDS);
    }

    public void schedulePollForProviderInfo() {
        // The provider-info interval is read only once, when this method schedules the task.
        // Changing the configured interval later does not affect the running schedule.
        pollForProviderInfoExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    subscriptionService.pollForProviderInfo();
                } catch (Exception e) {
                    logger.error("Failed to pollForProviderInfo", e);
                }
            }
        }, 0, configurationService.getProviderInfoPollInterval(), TimeUnit.SECONDS);
    }

    //------------------------------------------------------------------------
    //  Start Subscription Service Methods
    //------------------------------------------------------------------------

    public List<Subscription> getAllSubscriptions() {
        return subscriptionService.getAllSubscriptions();
    }

    public boolean hasAvailableSubscriptionSlot() {
        return subscriptionService.hasAvailableSubscriptionSlot();
    }

    public Subscription getSubscription(Long id) {
        return subscriptionService.getSubscription(id);
    }

    public List<Subscription> getSubscriptionsByPredicate(Predicate<Subscription> predicate) {
        return subscriptionService.getSubscriptionsByPredicate(predicate);
    }

    public void deleteSubscriptions(final List<Subscription> subscriptionsToBeDeleted) {
        // Locks on Subscription.class, the same monitor initiateCertResolution uses, so a
        // cert-resolution status change cannot interleave with a deletion.
        synchronized (Subscription.class) {
            for (Subscription subscription : subscriptionsToBeDeleted) {
                // Each subscription's transfers are deleted before the subscription records
                // themselves, so no transfer is left pointing at a deleted subscription id.
                transferService.deleteTransfersForSubscription(subscription);
            }
            subscriptionService.deleteSubscriptions(subscriptionsToBeDeleted);
            // The tray state is recalculated before the icon is refreshed, so the icon reflects
            // the remaining subscriptions.
            trayItemNotificationService.recalculateSubscriptionsState();
            trayItemNotificationService.refreshTrayIcon();
        }
    }

    public void saveAndPropagateSubscription(Subscription subscription) {
        // The returned action decides how much UI to refresh. NONE refreshes nothing, UPDATE
        // reloads both tables, and any other action reloads only the subscriptions table.
        final SubscriptionService.SaveAndPropagateAction saveAction = subscriptionService.saveAndPropagate(subscription);
        if (saveAction != SubscriptionService.SaveAndPropagateAction.NONE) {
            // Table, toolbar and tray updates touch SWT widgets, so they run later on the UI
            // thread instead of the caller's thread.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    subscriptionsTable.reloadObjectsFromDbBuffered();
                    if (saveAction == SubscriptionService.SaveAndPropagateAction.UPDATE) {
                        transfersTable.reloadObjectsFromDbBuffered();
                    }
                    refreshSubscriptionPanelToolbarButtons();
                    trayItemNotificationService.recalculateSubscriptionsState();
                    trayItemNotificationService.refreshTrayIcon();
                }
            });
        }
    }

    public void initiateCertResolution(Long subscriptionId) {
        // The check-then-set is done under the Subscription.class lock, so concurrent callers move
        // the status at most once.
        synchronized (Subscription.class) {
            Subscription subscription = subscriptionService.getSubscription(subscriptionId);
            // Only a subscription in SUSPEND_CERT moves to PENDING_CERT_RESOLUTION. An unknown id
            // or any other status leaves the record unchanged.
            if (subscription != null && subscription.getProviderStatus() == Subscription.SubscriptionStatusType.SUSPEND_CERT) {
                subscription.setProviderStatus(Subscription.SubscriptionStatusType.PENDING_CERT_RESOLUTION);
                subscriptionService.saveAndPropagate(subscription);
            }
        }
        // The subscriptions table is reloaded whether or not the status changed.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                subscriptionsTable.reloadObjectsFromDbBuffered();
            }
        });
    }

    //------------------------------------------------------------------------
    //  End Subscription Service Methods
    //------------------------------------------------------------------------

    //------------------------------------------------------------------------
    //  Start Transfer Service Methods
    //------------------------------------------------------------------------

    public void deleteTransfers(List<Transfer> transfers) {
        // The panel is reloaded directly on the calling thread, without asyncExec, unlike the
        // listener callbacks below.
        transferService.deleteTransfers(transfers);
        transfersPanel.reload();
    }

    public void startTransfer(Transfer transfer) {
        transferService.startTransfer(transfer);
    }

    public void stopTransfer(Transfer transfer) {
        transferService.stopTransfer(transfer);
    }

    //------------------------------------------------------------------------
    //  End Transfer Service Methods
    //------------------------------------------------------------------------

    //------------------------------------------------------------------------
    //  ITransferAndSubscriptionServiceListener APIs
    //------------------------------------------------------------------------

    @Override
    public void handleTransferDeleted(Transfer transfer) {
        // Need to both set the transfer's marked deleted flag, as well as reload the table.
        transfer.setMarkedDeleted(true);
        // The flag is set on the passed instance before the reload, so the reload sees the
        // transfer as deleted.
        transfersPanel.reload();
    }

    @Override
    public void handleSubscriptionDeleted(Subscription subscription) {
        // Need to both set the subscription's marked deleted flag, as well as reload the table.
        subscription.setMarkedDeleted(true);
        // The same pattern as handleTransferDeleted, applied to the subscriptions panel.
        subscriptionsPanel.reload();
    }

    @Override
    public void handleTransferProgressUpdated(Transfer transfer, final long bytesTransferredPlusSkipped, final long totalBytes, final String activeFilename) {
        // Progress arrives from transfer threads. The update is queued only while the display is
        // alive, and inside it the table reloads only when it is visible, which skips reloads
        // while the transfers tab is hidden.
        final Display display = Display.getDefault();
        if (!display.isDisposed()) {
            display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (transfersTable.getTable().isVisible()) {
                        transfersTable.reloadObjectsFromDbBuffered();
                    }
                }
            });
        }
    }

    @Override
    public void handlePostDownload(final Transfer transfer, final Transfer.StatusType status) {
        
        final Display display = Display.getDefault();
        // The delivery id becomes the suffix that keeps clashing names apart.
        long id = transfer.getDeliveryId();
        
        // The subscription is looked up by the transfer's subscription id. If the lookup returns
        // null, the file move is skipped and only the UI update below runs.
        Subscription subscription = subscriptionService.getSubscription( transfer.getSubscriptionId() );
        // Move the downloaded files out of the unique directory, renaming any that would clash with existing files
        if ( status == Transfer.StatusType.SUCCESSFUL && subscription != null && subscription.getCreateUniqueDownloadDirectory() == false && subscription.getPreserveFileVersion() ) {
        	
        	// With unique download directories off and file versions preserved, every top-level
        	// entry of a successful download in the transfer's own directory is moved into the subscription's
        	// download directory. A name that already exists there is first renamed in place with
        	// a "-<deliveryId>" suffix, so earlier versions are never overwritten.
        	File uniqueDownloadPath = new File( transfer.getDownloadPath() );
            File[] files = uniqueDownloadPath.listFiles();     
            try {
        		for(int x = 0; x < files.length; x++) {

            		String fileName = FilenameUtils.getName( files[x].getPath() );
                	// Clashes are checked by name against the subscription's download directory,
                	// not against the transfer's directory.
                	File fileToCheck = new File( subscription.getDownloadPath() + "/" + fileName );

                	// With no clash, the entry moves under its own name. This default is replaced
                	// below when the entry has to be renamed first.
                	File fileToMove = new File( files[x].getAbsolutePath() );

                	boolean isFile = files[x].isFile();
                	if( fileToCheck.exists() ) {
                		// For example, with delivery id 42, a clashing file report.pdf becomes
                		// report-42.pdf, README becomes README-42, and a directory named data
                		// becomes data-42. For files, the suffix goes before the extension.
                		fileName = new String((isFile ? FilenameUtils.getBaseName( files[x].getAbsolutePath() ) : fileName) + "-" + id);
                		if( isFile ) {
                			
                			String extension = FilenameUtils.getExtension( files[x].getAbsolutePath() );
                			fileName = fileName + (extension.isEmpty() ? "" : "." + extension);
                			fileToMove = new File( files[x].getParent() + "/" + fileName );
                			// The entry is renamed inside the transfer directory first, then moved
                			// below under its new name.
                			FileUtils.moveFile( files[x], fileToMove );
                		} else {
                			
                			fileToMove = new File( files[x].getParent() + "/" + fileName );
                			FileUtils.moveDirectory( files[x], fileToMove );
                		}
                	} 
                	
                	// The move target always uses fileName, which holds either the original name
                	// or the suffixed one.
                	File target = new File( subscription.getDownloadPath() + "/" + fileName );
                	
                	if( isFile ) {
            			FileUtils.moveFile( fileToMove, target );
            		} else {
            			FileUtils.moveDirectory( fileToMove, target );
            		}
            	}
            	
	    		// The transfer directory is removed only after every entry has moved. An
	    		// IOException partway through skips both this step and the path update.
	    		FileUtils.deleteDirectory( new File( transfer.getDownloadPath() ) );
	    		// The transfer's recorded download path is changed to the subscription directory,
	    		// because the transfer's own directory no longer exists.
	    		transferService.updateTransferDownloadPath( transfer.getId(), subscription.getDownloadPath() );
            } catch( IOException e ) {
            	// Only the message is logged. The UI refresh below still runs after a failed move.
            	logger.error("There was an error in renaming or moving the file names: " + e.getMessage());
            }
        }
        
        // Tables and notifications are updated on the UI thread. Statuses other than SUCCESSFUL
        // and FAILURE only reload the two tables.
        if (!display.isDisposed()) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    transfersTable.reloadObjectsFromDbBuffered();
                    subscriptionsTable.reloadObjectsFromDbBuffered();
                    if (status == Transfer.StatusType.SUCCESSFUL) {
                        // StringUtils.abbreviate limits the package name to 24 characters. A
                        // longer name is cut to 21 characters followed by "...".
                        trayItemNotificationService.postTransferStateUpdateNotification(
                                (TransferNotification) new TransferNotification.TransferNotificationBuilder().transfer(transfer)
                                        .severity(Notification.Severity.INFO)
                                        .text(Messages.getString("ThickClient.downloadSuccessful"))
                                        .message(Messages.getString("ThickClient.downloadSuccessfulSub1")
                                                + StringUtils.abbreviate(transfer.getPackageName(),24)
                                                + Messages.getString("ThickClient.downloadSuccessfulSub2"))
                                        .build(),
                                status
                        );
                        trayItemNotificationService.refreshTrayIcon();
                    } else if (status == Transfer.StatusType.FAILURE) {
                        // The failure branch mirrors success, with ERROR severity and the failure
                        // message keys.
                        trayItemNotificationService.postTransferStateUpdateNotification(
                                (TransferNotification) new TransferNotification.TransferNotificationBuilder().transfer(transfer)
                                        .severity(Notification.Severity.ERROR)
                                        .text(Messages.getString("ThickClient.downloadFailed"))
                                        .message(Messages.getString("ThickClient.downloadFailedSub1")
                                                + StringUtils.abbreviate(transfer.getPackageName(),24)
                                                + Messages.getString("ThickClient.downloadFailedSub2"))
                                        .build(),
                                status
                        );
                        trayItemNotificationService.refreshTrayIcon();
                    }
                }
            });
        }
    }

    @Override
    public void handlePostUpload(final Transfer transfer, final Subscription subscription, final Transfer.StatusType status) {
        final Display display = Display.getDefault();
        if (!display.isDisposed()) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    transfersTable.reloadObjectsFromDbBuffered();
                    subscriptionsTable.reloadObjectsFromDbBuffered();
                    // For uploads, DELIVERING is the success case, meaning the upload finished and
                    // delivery is pending. Final delivery results arrive through
                    // handleUploadDeliverySuccess and handleUploadDeliveryFailure.
                    if (status == Transfer.StatusType.DELIVERING) {
                        trayItemNotificationService.postTransferStateUpdateNotification(
                                (TransferNotification) new TransferNotification.TransferNotificationBuilder().transfer(transfer)
                                        .severity(Notification.Severity.INFO)
                                        .text(Messages.getString("ThickClient.uploadSuccessful"))
                                        .message(Messages.getString("ThickClient.uploadSuccessfulSub1")
                                                + StringUtils.abbreviate(transfer.getPackageName(),24)
                                                + Messages.getString("ThickClient.uploadSuccessfulSub2"))
                                        .build(),
                                status
                        );
                        // Upload outcomes recalculate the subscription state before refreshing the
                        // tray, which download outcomes do not.
                        trayItemNotificationService.recalculateSubscriptionsState();
                        trayItemNotificationService.refreshTrayIcon();
                    } else if (status == Transfer.StatusType.FAILURE) {
                        trayItemNotificationService.postTransferStateUpdateNotification(
                                (TransferNotification) new TransferNotification.TransferNotificationBuilder().transfer(transfer)
                                        .severity(Notification.Severity.ERROR)
                                        .text(Messages.getString("ThickClient.uploadFailed"))
                                        .message(Messages.getString("ThickClient.uploadFailedSub1")
                                                + StringUtils.abbreviate(transfer.getPackageName(),24)
                                                + Messages.getString("ThickClient.uploadFailedSub2"))
                                        .build(),
                                status
                        );
                        trayItemNotificationService.recalculateSubscriptionsState();
                        trayItemNotificationService.refreshTrayIcon();
                    }
                }
            });
        }
    }


    /**
     * Handle the transfer changed notification. This call will refresh the transfer table.
     */
    @Override
    public void handleTransferChanged(Transfer transfer) {
        // The reload is called directly, not through asyncExec.
        transfersTable.reloadObjectsFromDbBuffered();
    }

    @Override
    public void handleAddNewDownloadTransfers(List<Transfer> newTransfers) {
        // Saves are serialized on Transfer.class. A transfer that fails to save is logged and
        // skipped, so the rest of the batch is still stored. The table itself is refreshed later
        // by handleDonePollingForNewDownloadTransfers.
        synchronized (Transfer.class) {
            for (Transfer newTransfer : newTransfers) {
                try {
                    // Store in DB
                    transferService.saveTransfer(newTransfer);
                } catch (ObjectNotFoundException e) {
                    logger.error("could not save new transfer: " + newTransfer, e);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleDonePollingForNewDownloadTransfers(final List<Subscription> subscriptionsWithStatusChanged, final boolean newTransfersAdded) {
        // Both refreshes are conditional. The transfers table reloads only if new transfers were
        // added, and subscription notifications are posted only for a non-empty list.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (newTransfersAdded){
                    transfersTable.reloadObjectsFromDbBuffered();
                }

                if( subscriptionsWithStatusChanged.size() > 0 ) {
                    subscriptionsTable.reloadObjectsFromDbBuffered();
                    trayItemNotificationService.postSubscriptionStatusChangedNotification(subscriptionsWithStatusChanged,true);
                    trayItemNotificationService.refreshTrayIcon();
                }
            }
        });
        // The next poll is scheduled from the caller's thread, after the UI work has been queued
        // but regardless of whether it has run. This keeps the polling chain alive.
        schedulePollForNewDownloadTransfers();
    }

    /**
     * Handle the Subscription status changing notification. This may refresh the subscription table and the tray icon.
     *
     * @param affectedSubscriptions
     */
    @Override
    public void handleSubscriptionsStatusChanged(final List<Subscription> affectedSubscriptions) {
        // An empty list queues a runnable that does nothing, so no tray notification is posted.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                if( affectedSubscriptions.size() > 0 ) {
                    subscriptionsTable.reloadObjectsFromDbBuffered();
                    trayItemNotificationService.postSubscriptionStatusChangedNotification(affectedSubscriptions, true);
                    trayItemNotificationService.refreshTrayIcon();
                }
            }
        });
    }


    @Override
    public void handleNoMoreAuthRetries(final Subscription subscription) {
        // The single subscription is wrapped in a list because the notification API takes a list.
        final List<Subscription> subList = new ArrayList<Subscription>();
        subList.add(subscription);

        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                // The configuration is read through the subscription service, but it is written
                // back through the configuration service via setAuthRetryConfiguration.
                AuthRetryConfiguration authRetryConfiguration = subscriptionService.getAuthRetryConfiguration();
                authRetryConfiguration.setAuthRetriesPending( false );
                // setAuthRetryConfiguration catches and prints any exception, so a failed save
                // does not stop the table and tray updates that follow.
                setAuthRetryConfiguration( authRetryConfiguration );
                subscriptionsTable.reloadObjectsFromDbBuffered();
                trayItemNotificationService.postSubscriptionStatusChangedNotification(subList, true);
                trayItemNotificationService.recalculateSubscriptionsState();
                trayItemNotificationService.refreshTrayIcon();
            }
        });
    }

    /**
     * Handle a successful notification of the delivery
     *
     * @param transfer
     */
    @Override
    public void handleUploadDeliverySuccess(final Transfer transfer, Subscription subscription) {
        // The notification is skipped once the display is disposed. The subscription is still
        // marked available for uploads either way.
        if (!Display.getDefault().isDisposed()) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    trayItemNotificationService.postTransferStateUpdateNotification(
                            (TransferNotification) new TransferNotification.TransferNotificationBuilder().transfer(transfer)
                                    .severity(Notification.Severity.INFO)
                                    .text(Messages.getString("ThickClient.deliverySuccessful"))
                                    .message(Messages.getString("ThickClient.deliverySuccessfulSub1")
                                            + StringUtils.abbreviate(transfer.getPackageName(),24)
                                            + Messages.getString("ThickClient.deliverySuccessfulSub2"))
                                    .build(),
                            Transfer.StatusType.SUCCESSFUL
                    );
                    trayItemNotificationService.refreshTrayIcon();
                }
            });
        }
        // The subscription passed in is used directly. A null skips the upload-availability
        // change.
        if (subscription != null) {
            subscriptionService.markSubscriptionAvailableForUploads(subscription, true);
        }
    }

    /**
     * Handle an unsuccessful notification of the delivery
     *
     * @param transfer
     */
    @Override
    public void handleUploadDeliveryFailure(final Transfer transfer, boolean aclProblem) {
        if (!Display.getDefault().isDisposed()) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    trayItemNotificationService.postTransferStateUpdateNotification(
                            (TransferNotification) new TransferNotification.TransferNotificationBuilder().transfer(transfer)
                                    .severity(Notification.Severity.ERROR)
                                    .text(Messages.getString("ThickClient.deliveryFailed"))
                                    .message(Messages.getString("ThickClient.deliveryFailedSub1")
                                            + StringUtils.abbreviate(transfer.getPackageName(),24)
                                            + Messages.getString("ThickClient.deliveryFailedSub2"))
                                    .build(),
                            Transfer.StatusType.FAILURE
                    );
                    trayItemNotificationService.refreshTrayIcon();
                }
            });
        }
        // Only an ACL problem marks the subscription unavailable for uploads. Other delivery
        // failures notify but leave availability unchanged.
        if (aclProblem) {
            Subscription subscription = subscriptionService.getSubscription( transfer.getSubscriptionId());
            if (subscription != null) {
                subscriptionService.markSubscriptionAvailableForUploads(subscription, false);
            }
        }
    }

    /**
     * Reloads the transfers table on the UI thread
     */
    public void reloadTransfersTable() {
        // This is a public entry point for reloading from non-UI threads. Nothing is queued once
        // the display is disposed.
        final Display display = Display.getDefault();
        if (!display.isDisposed()) {
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    transfersTable.reloadObjectsFromDbBuffered();
                }
            });
        }
    }

    /**
     * Gets the auth retry configuration from the configuration service.
     */
    public AuthRetryConfiguration getAuthRetryConfiguration() {
        // Plain delegation to the configuration service, the same service the setter below writes
        // to.
        return configurationService.getAuthRetryConfiguration();
    }

    /**
     * Sets the auth retry configuration onto the configuration service.
     */
    public void setAuthRetryConfiguration(AuthRetryConfiguration authRetryConfiguration) {
        // Exceptions from the configuration service are printed, not rethrown, so callers,
        // including the UI runnable in handleNoMoreAuthRetries, carry on after a failed save.
        try {
            configurationService.setAuthRetryConfiguration(authRetryConfiguration);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both panel refresh methods call the panel directly, so callers must already be on the UI
     * thread.
     */
    public void refreshSubscriptionPanel() {
        subscriptionsPanel.refreshPanelContents();
    }

    public void refreshSubscriptionPanelToolbarButtons() {
        subscriptionsPanel.refreshButtons();
    }

    //------------------------------------------------------------------------
    //  Setter methods
    //------------------------------------------------------------------------

    public void setTransfersTable(TransfersTable transfersTable) {
        // The handles set here are read without null checks by init, the schedulers and every
        // listener callback, so all of them must be set before init runs.
        this.transfersTable = transfersTable;
    }

    public void setTransfersPanel(TransfersPanel transfersPanel) {
        this.transfersPanel = transfersPanel;
    }

    public void setSubscriptionsTable(SubscriptionsTable subscriptionsTable) {
        this.subscriptionsTable = subscriptionsTable;
    }

    public void setSubscriptionsPanel(SubscriptionsPanel subscriptionsPanel) {
        this.subscriptionsPanel = subscriptionsPanel;
    }

    public void setTransferService(TransferService transferService) {
        this.transferService = transferService;
    }

    public void setSubscriptionService(SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }

    public void setTrayItemNotificationService(TrayItemNotificationServiceImpl trayItemNotificationService) {
        this.trayItemNotificationService = trayItemNotificationService;
    }

    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }
}
