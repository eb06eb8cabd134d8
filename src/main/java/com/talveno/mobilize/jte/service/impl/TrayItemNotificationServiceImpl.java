package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.ThickClientTrayItem;
import com.talveno.mobilize.jte.model.Notification;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Subscription.SubscriptionStatusType;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.model.Transfer.StatusType;
import com.talveno.mobilize.jte.model.TransferNotification;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration.AuthRetrySetting;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.tabs.common.SigFileSystemPathLauncher;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Singleton that shows balloon notifications from the tray icon and keeps the state used to choose
 * the tray image. The post methods update state on the calling thread and hand all widget work to
 * the UI thread through asyncExec.
 */
public class TrayItemNotificationServiceImpl {

    private static TrayItemNotificationServiceImpl instance = null;
    
    /* 
     * Shell that owns the notification tooltips.  It is not associated with 
     * any other UI object; keeping it here lets every new tip reuse it 
     * instead of creating a new shell each time. 
     */
    protected Shell shell;
    
    /*
     * These enums keep track of the state of various icon-impacting features 
     * that the tray icon needs to display. 
     */
    protected enum SubscriptionsState { ERROR, ALERT, GOOD, PENDING_GOOD, ACL_PROBLEM };
    /**
     * CLEAR means no transfer result is shown. Housekeeping sets it once the user views the
     * Transfers tab.
     */
    protected enum LastTransferStatus { SUCCESS, FAIL, CLEAR };
    
    protected SubscriptionsState subscriptionsState = SubscriptionsState.GOOD;
    protected LastTransferStatus lastTransferStatus = LastTransferStatus.CLEAR;
    
    protected boolean upgradeAvailable = false;
    
    protected ToolTip tip = null;
    
    /**
     * Daemon timer, so it does not keep the JVM alive on exit.
     */
    protected Timer houseKeepingTimer = new Timer("TrayItemNotificationService housekeeping timer", true);

    protected static final int HOUSEKEEPING_DELAY_MILLISECONDS = 1000;
    
    /**
     * Instances come from getInstance(); the constructor is protected so subclasses can still
     * extend this class.
     */
    protected TrayItemNotificationServiceImpl() {}

    /**
     * The first call constructs a Shell, so it must come from the SWT UI thread.
     */
    public static TrayItemNotificationServiceImpl getInstance() {
        if (instance == null) {
            instance = new TrayItemNotificationServiceImpl();
            instance.shell = new Shell(Display.getDefault());
        }
        return instance;
    }
    
    public void postGenericNotification(final Notification notification) {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                initTip(notification);
                
                // Left-clicking will open the main jte dialog. 
                tip.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event event) { showMainDialog(); }
                });
            }
        });
    }
    
    public void postUpgradeAvailableNotification(final Notification notification) {
        
        // Mark the upgradeAvailable flag so when we refresh the tray icon we know to put up the alert icon. 
        upgradeAvailable = true;        

        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                initTip(notification);
                
                // Left-clicking will open the "apply update" confirmation dialog. 
                tip.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event event) {
                        // This reads the tip field when the click happens, not the tip that
                        // existed when the listener was added.
                        ServiceFactoryImpl.getInstance().getUpdateProcessorService().applyUpdateWithConfirmation(tip.getParent().getShell());
                    }
                });
            }
        });
    }

    public void postUpgradePerformedNotification(final Notification notification) {
        
        // Clear the upgradeAvailable flag so when we refresh the tray icon the alert icon is only shown if still necessary. 
        upgradeAvailable = false;       

        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                initTip(notification);
                
                // Left-clicking will open the main jte dialog. 
                tip.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event event) { showMainDialog(); }
                });
            }
        });
    }

    public void postTransferStateUpdateNotification(final TransferNotification transferNotification, final StatusType status) {

        // Only terminal results change lastTransferStatus. Any other status keeps the previous
        // value until housekeeping clears it.
        if (status == StatusType.SUCCESSFUL) {
            lastTransferStatus = LastTransferStatus.SUCCESS;
        }
        // Don't indicate that in-progress and pending transfers have succeeded 
        else if (status == StatusType.FAILURE) {
            lastTransferStatus = LastTransferStatus.FAIL;
        }

        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                initTip(transferNotification);

                // Left-clicking a transfer notification will either open the containing folder of a downloaded 
                // file, if appropriate, or bring the main dialog to the Transfers tab.
                //
                // Right-click options will be non-existent, so don't worry about implementing a menu listener here. 
                tip.addListener(SWT.Selection, new Listener() {
                    public void handleEvent(Event event) {
                        boolean showLocation = false;
                        Transfer transfer = transferNotification.getTransfer();
                        // Only a successful download whose download path is an existing directory
                        // opens the folder. Everything else opens the Transfers tab (index 0).
                        if (status == StatusType.SUCCESSFUL && transfer != null && transfer.isDownload()) {
                            File file = new File(transfer.getDownloadPath());
                            if (file.exists() && file.isDirectory()) {
                                showLocation = true;
                                Shell shell = ThickClient.mainDialog.getShell();
                                SigFileSystemPathLauncher launcher = new SigFileSystemPathLauncher();
                                launcher.launchFolderLocation(file, shell);
                            }
                        }

                        if (showLocation == false) {
                            showMainDialogTab(0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Must run on the UI thread. Only one tip exists at a time. Callers add their click listener
     * right after this call, so the listener goes on the new tip.
     */
    protected void initTip(Notification notification) {
        
        // If the previous tip isn't gone, toss it. 
        if (tip != null) {
            tip.dispose();
            tip = null;
        }        

        // Balloon tip: fatal and error map to the error icon, warn maps to the warning icon, 
        // and everything else maps to the information icon. 
        int tooltipStyle = SWT.BALLOON;   
        if (notification.getSeverity() == Notification.Severity.FATAL || 
            notification.getSeverity() == Notification.Severity.ERROR) 
        {
            tooltipStyle |= SWT.ICON_ERROR;
        }
        else if (notification.getSeverity() == Notification.Severity.WARN) {
            tooltipStyle |= SWT.ICON_WARNING;
        }
        else {
            tooltipStyle |= SWT.ICON_INFORMATION;
        }
        
        tip = new ToolTip(shell, tooltipStyle);

        // Attaching the tip to the tray item makes the balloon appear at the tray icon.
        ThickClientTrayItem.getInstance().getTrayItem().setToolTip(tip);

        tip.setMessage(notification.getMessage());
        tip.setText(notification.getText());

        tip.setVisible(true);
        tip.setAutoHide(true);
    }

    /**
     * Housekeeping starts HOUSEKEEPING_DELAY_MILLISECONDS after this call.
     */
    public void init(ThickClientTrayItem thickClientTrayItem) {
        scheduleHouseKeeping(HOUSEKEEPING_DELAY_MILLISECONDS);
    }
    
    /*
     * Looks at all the subscriptions and returns the state that the tray icon 
     * should indicate on its behalf. 
     */
    protected SubscriptionsState computeTrayIconStateFromSubscriptionStatuses(List<Subscription> subscriptions) {
        boolean aclProblemFound = false;
        boolean pendingGoodFound = false;
        boolean alertFound = false;
        boolean errorFound = false;

        for (Subscription subscription : subscriptions) {
        
            if (subscription.getProviderStatus() == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE ||
                subscription.getProviderStatus() == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD ||
                subscription.getProviderStatus() == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_UPLOAD) 
            {
                aclProblemFound = true;
            }
            else if (subscription.getProviderStatus() == SubscriptionStatusType.PENDING_CERT_RESOLUTION ||
                     subscription.getProviderStatus() == SubscriptionStatusType.PENDING_PASSWORD_RESOLUTION) 
            {
                pendingGoodFound = true;
            }
            else if (subscription.getProviderStatus() == SubscriptionStatusType.CONNECTION_PROBLEM ||
                     subscription.getProviderStatus() == SubscriptionStatusType.LICENSE_PROBLEM) 
            {
                alertFound = true;
            }
            else if (subscription.getProviderStatus() != SubscriptionStatusType.GOOD) {
                errorFound = true;
                // Nothing more to check, so break now. 
                break;
            }
        }

        // Precedence is ERROR, then ALERT, ACL_PROBLEM, PENDING_GOOD, GOOD. For example,
        // [CONNECTION_PROBLEM, CATEGORY_NOT_AVAILABLE] gives ALERT, and an empty list gives GOOD.
        if (errorFound) {
            return SubscriptionsState.ERROR;
        }
        if (alertFound) {
            return SubscriptionsState.ALERT;
        }
        else if (aclProblemFound) {
            return SubscriptionsState.ACL_PROBLEM;
        }
        else if (pendingGoodFound) {
            return SubscriptionsState.PENDING_GOOD;
        }
        else {
            return SubscriptionsState.GOOD;
        }
    }

    public void postSubscriptionStatusChangedNotification(List<Subscription> subscriptions, final boolean notifyOnNoProblems) {
    	
        // Need to poll the subscription service for an up to the second listing of subscriptions. 
        SubscriptionService subscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService();
        // The full list always decides the persistent icon state. The caller's list only picks
        // which message is shown.
        List<Subscription> allSubscriptions = subscriptionService.getAllSubscriptions();
        AuthRetryConfiguration authRetryConfiguration = subscriptionService.getAuthRetryConfiguration();
        
        // Calculate and persist the highest-priority state so that when we refresh the tray icon it will be ready. 
        subscriptionsState = computeTrayIconStateFromSubscriptionStatuses(allSubscriptions);
        
        // Use the given subscriptions to assemble the message text; if none were given, use the complete list 
        // retrieved from the subscription service. 
        if (subscriptions == null) {
            // A null list means the notification describes every subscription.
            subscriptions = allSubscriptions;
        }
        
        // Needs to be final for passing into the asyncExec() runnable
        final List<Subscription> subscriptionsForNotification = subscriptions;
        
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                
                // Compute the most urgent state among the subscriptions this notification is about. 
                SubscriptionsState mostUrgentSubscriptionsStateChange = computeTrayIconStateFromSubscriptionStatuses(subscriptionsForNotification);
                
                Notification notification = null; 
                TrayItem trayItem = ThickClientTrayItem.getInstance().getTrayItem();
                
                if (mostUrgentSubscriptionsStateChange == SubscriptionsState.ERROR) {
                	
                	// If auto-retry is turned on and active, don't display an error icon or message. 
                	if (authRetryConfiguration.getRetryAttepts() != null && 
                            authRetryConfiguration.getAuthRetrySetting() == AuthRetrySetting.ENABLE_AUTH_RETRY && Integer.valueOf(authRetryConfiguration.getRetryAttepts()) >= 1) 
                	{
                		// Display an informational warning that we're going to retry authentication. 
                		
                        notification = new Notification.Builder()
                        .severity(Notification.Severity.WARN)
                        .text(Messages.getString("ThickClient.subscriptions.generic.status.change..error.text"))
                        .message(Messages.getString("ThickClient.subscriptions.generic.status.change..retry.message"))
                        .build();
                        
                        trayItem.setToolTipText(Messages.getString("ThickClient.title") + ": " + Messages.getString("ThickClient.subscriptions.generic.status.change..retry.message")); 
                	}
                	else {
                		// Display an error that auth failed. 
                		
                        notification = new Notification.Builder()
                        .severity(Notification.Severity.ERROR)
                        .text(Messages.getString("ThickClient.subscriptions.generic.status.change..error.text"))
                        .message(Messages.getString("ThickClient.subscriptions.generic.status.change..error.message"))
                        .build();
                        
                        trayItem.setToolTipText(Messages.getString("ThickClient.title") + ": " + Messages.getString("ThickClient.subscriptions.generic.status.change..error.message")); 
                	}
                }
                else if (mostUrgentSubscriptionsStateChange == SubscriptionsState.ALERT) {
                    notification = new Notification.Builder()
                    .severity(Notification.Severity.WARN)
                    .text(Messages.getString("ThickClient.subscriptions.generic.status.change..warning.text"))
                    .message(Messages.getString("ThickClient.subscriptions.generic.status.change..warning.message"))
                    .build();
                    
                    trayItem.setToolTipText(Messages.getString("ThickClient.title") + ": " + Messages.getString("ThickClient.subscriptions.generic.status.change..warning.message")); 
                }
                else if (mostUrgentSubscriptionsStateChange == SubscriptionsState.ACL_PROBLEM) {
                    notification = new Notification.Builder()
                    .severity(Notification.Severity.WARN)
                    .text(Messages.getString("ThickClient.subscriptions.generic.status.change..acl.problem.text"))
                    .message(Messages.getString("ThickClient.subscriptions.generic.status.change..acl.problem.message"))
                    .build();
                    
                    trayItem.setToolTipText(Messages.getString("ThickClient.title") + ": " + Messages.getString("ThickClient.subscriptions.generic.status.change..acl.problem.message")); 
                }
                else if (mostUrgentSubscriptionsStateChange == SubscriptionsState.GOOD && notifyOnNoProblems && subscriptionsForNotification.size() > 0) {
                    notification = new Notification.Builder()
                    .severity(Notification.Severity.INFO)
                    .text(Messages.getString("ThickClient.subscriptions.generic.status.change..info.text"))
                    .message(Messages.getString("ThickClient.subscriptions.generic.status.change..info.message"))
                    .build();
                    
                    trayItem.setToolTipText(Messages.getString("ThickClient.title")); 
                }
                
                // If we determined that a notification is in order... 
                if (notification != null) {
                    initTip(notification);
                    
                    // Left-clicking a subscription notification will bring the main dialog to the Subscriptions tab.
                    //
                    // Right-click options will be non-existent, so don't worry about implementing a menu listener here. 
                    tip.addListener(SWT.Selection, new Listener() {
                        // Index 1 is the Subscriptions tab.
                        public void handleEvent(Event event) { showMainDialogTab(1); }
                    });
                }
            }
        });
    }
    
    /**
     * This only updates the stored state. Call refreshTrayIcon afterwards for the icon to change.
     */
    public void recalculateSubscriptionsState() {
        List<Subscription> allSubscriptions = ServiceFactoryImpl.getInstance().getSubscriptionService().getAllSubscriptions();
        subscriptionsState = computeTrayIconStateFromSubscriptionStatuses(allSubscriptions);
    }
    
    /*
     * Whenever we mutate subscriptionsState, lastTransferStatus, or upgradeAvailable, the tray icon needs to be refreshed to reflect the changes. 
     */
    public void refreshTrayIcon() {
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                // Icon precedence is: subscription error, then upgrade/alert/ACL problem, then the
                // last transfer result, then default. PENDING_GOOD shows the same icon as GOOD.
                if (subscriptionsState == SubscriptionsState.ERROR) {
                    ThickClientTrayItem.getInstance().setTrayImageError();
                }
                else if (upgradeAvailable || subscriptionsState == SubscriptionsState.ALERT || subscriptionsState == SubscriptionsState.ACL_PROBLEM) {
                    ThickClientTrayItem.getInstance().setTrayImageAlert();
                }
                else {
                    // A failed transfer reuses the error image, but only when no subscription or
                    // upgrade state outranks it.
                    if (lastTransferStatus == LastTransferStatus.FAIL) {
                        ThickClientTrayItem.getInstance().setTrayImageError();
                    }
                    else if (lastTransferStatus == LastTransferStatus.SUCCESS) {
                        ThickClientTrayItem.getInstance().setTrayImageTransferSucceeded();
                    }
                    else {
                        ThickClientTrayItem.getInstance().setTrayImageDefault();
                    }
                }
            }
        });
    }

    /**
     * Stops the housekeeping on a fresh timer, which init starts again.
     */
    public void dispose() {
        houseKeepingTimer.cancel();
        houseKeepingTimer = new Timer("TrayItemNotificationService housekeeping timer", true);
        ThickClientTrayItem.getInstance().dispose();
    }
    
    /**
     * One-shot task that reschedules itself every HOUSEKEEPING_DELAY_MILLISECONDS for as long as
     * ThickClient.isRunning is true, so it polls about once a second. Any exception from the
     * syncExec is swallowed so that the next run is still scheduled.
     */
    protected void scheduleHouseKeeping(final int delay) {
        houseKeepingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // syncExec blocks this timer thread until the UI thread has run the check, so
                    // two checks never overlap.
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            
                            // Clear the "last transfer state" once the user is viewing the main dialog's 
                            // Transfers tab, and refresh the tray icon. 
                            if (Display.getDefault().getActiveShell() != null && 
                                ThickClient.mainDialog.getSelectionIndex() == 0 && 
                                lastTransferStatus != LastTransferStatus.CLEAR) 
                            {
                                lastTransferStatus = LastTransferStatus.CLEAR;
                                // This only posts the icon update with asyncExec, so it takes
                                // effect after this runnable returns.
                                refreshTrayIcon();
                            }
                        }
                    });
                }
                catch (Exception e) {
                    // Just proceed if we're not able to refresh the icon
                }
                
                if (ThickClient.isRunning) {
                    scheduleHouseKeeping(HOUSEKEEPING_DELAY_MILLISECONDS);
                }
            }
        }, delay);
    }

    protected void showMainDialog() {
        // The shell is made visible and restored before forcing it active, so the focus request
        // goes to a shown window.
        ThickClient.mainDialog.getShell().setVisible(true);
        ThickClient.mainDialog.getShell().setMinimized(false);
        ThickClient.mainDialog.getShell().forceActive();
        ThickClient.mainDialog.getShell().forceFocus();
    }

    protected void showMainDialogTab(int tabIndex) {
        showMainDialog();
        ThickClient.mainDialog.setSelection(tabIndex);
    }
   
}
