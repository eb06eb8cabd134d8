/*
 * Listens to transfer engine callbacks for one package transfer and turns them into progress and
 * status updates on the transfer service. Setters supply the transfer, engine, service and
 * subscription before the engine starts calling back, since nearly every callback dereferences
 * them. preTransfer starts a daemon timer that polls the engine's byte counters every half second,
 * and exception records whether a later stop may be retried or is fatal. Subclasses implement
 * postTransfer, cancel the timer and read the retryable, fatalCondition and userStopped flags,
 * along with the status markers set here, to pick the final status.
 */
package com.talveno.mobilize.jte.service.listener;

import com.talveno.interactivetransfer.engine.ComponentQueuedStatusEvent;
import com.talveno.interactivetransfer.engine.FileTransfer;
import com.talveno.interactivetransfer.engine.StatusEvent;
import com.talveno.interactivetransfer.engine.TransferBandwidthStatusEvent;
import com.talveno.interactivetransfer.engine.TransferEngine;
import com.talveno.interactivetransfer.engine.TransferEventListener;
import com.talveno.interactivetransfer.engine.TransferListener;
import com.talveno.interactivetransfer.engine.TransferListener.CompletionStatus;
import com.talveno.interactivetransfer.engine.exceptions.DirectoryWithSameNameExistsException;
import com.talveno.interactivetransfer.engine.exceptions.FileHasBeenMovedWarning;
import com.talveno.interactivetransfer.engine.exceptions.FileNotFoundWarning;
import com.talveno.interactivetransfer.engine.exceptions.InvalidAuthenticationException;
import com.talveno.interactivetransfer.engine.exceptions.MaximumRetriesExceededException;
import com.talveno.interactivetransfer.engine.exceptions.RemoteAgentWarning;
import com.talveno.interactivetransfer.engine.exceptions.RemoteCannotUseFilenameWarning;
import com.talveno.interactivetransfer.engine.exceptions.RetryableSituationWarning;
import com.talveno.interactivetransfer.engine.exceptions.TransferCancelledWarning;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.model.Transfer.StatusType;
import com.talveno.mobilize.jte.model.Transfer.TransferDownloadQuality;
import com.talveno.mobilize.jte.service.TransferService;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class DesktopClientTransferListener implements TransferEventListener {

    protected static final Logger logger = Logger.getLogger(DesktopClientTransferListener.class);

    protected TransferService transferService = null;
    protected Transfer transfer = null;
    protected Subscription    subscription = null;
    protected TransferEngine engine = null;
    /**
     * Most recent queued event, kept so callers can read it back through
     * getLastComponentQueuedStatus.
     */
    protected ComponentQueuedStatusEvent lastComponentQueuedStatus = null;
    /**
     * Set by preFile to the current file's name and sent with each progress update; null until the
     * first file starts.
     */
    protected String activeFilename = null;
    /**
     * True when the latest warning allows a retry; cleared again on connect and on any fatal
     * exception.
     */
    protected boolean retryable = false;
    /**
     * Never cleared in this class, so once set, later warnings can no longer make the transfer
     * retryable.
     */
    protected boolean fatalCondition = false;
    protected TransferDownloadQuality transferQuality = null;
    /**
     * Set from outside through setUserStopped; subclasses check it first when the engine reports a
     * cancellation.
     */
    protected boolean userStopped = false;

    protected TimerTask transferProgressTask = null;
    protected Timer progressTimer = null;
    /**
     * Initial delay and period, in milliseconds, for the progress timer.
     */
    protected long progressInterval = 500;

    /**
     * Runs on the timer's own thread, not on the thread that delivers engine callbacks.
     */
    protected class TransferProgressTask extends TimerTask {
        public void run() {
            updateProgress();
        }
    }

    protected void updateProgress() {

        long totalToTransfer = engine.getTotalBytesToTransfer();
        // Skipped bytes count as done, so skipped files still move progress toward the total.
        long totalTransferred = engine.getBytesTransferred() + engine.getBytesSkipped();
        int percentComplete =0;

        // Avoids dividing by zero before the engine knows the total; the percentage then stays 0.
        if (totalToTransfer > 0) {
            // Example: 250 of 1000 bytes gives 0.25 times 100, so 25; the cast truncates, so 999
            // of 1000 shows 99.
            percentComplete = (int)(((double)totalTransferred / totalToTransfer)* 100);
        }

        logger.debug(transfer.getPackageName() + ": activeFilename=" + activeFilename + ", percentComplete=" + percentComplete + "%");
        // Only the raw byte counts and the file name go to the service; the percentage is used for
        // the log line alone.
        transferService.updateProgress(transfer, totalTransferred, totalToTransfer, activeFilename);
    }

    public DesktopClientTransferListener() {

    }

    @Override
    public void connectionStatusChange(TransferListener.ConnectionStatus status) {

        logger.debug(transfer.getPackageName() + ": connection status=" + status);

        // A successful connection marks the transfer active and clears retryable, so warnings
        // raised before it do not make a later cancellation look retryable.
        if (status == TransferListener.ConnectionStatus.CONNECTED) {
            transferService.updateStatus(transfer.getId(), StatusType.ACTIVE);
            retryable = false;
        }
    }

    @Override
    public void preTransfer() {
        logger.info(transfer.getPackageName() + ": starting transfer");
        // Daemon timer, so it does not keep the JVM alive; subclasses cancel it in postTransfer.
        progressTimer = new Timer("transfer progress timer", true);
        progressTimer.schedule(new TransferProgressTask(), progressInterval, progressInterval);

        try {
            // Picks the quality from the URL scheme, ignoring case: mxwan gives UDP, mxtcp gives
            // TCP, and anything else gives HTTP.
            if (engine.getTransferInstance().getUrl().getProtocol().toLowerCase().equals("mxwan"))
                transferQuality = TransferDownloadQuality.UDP;
            else if (engine.getTransferInstance().getUrl().getProtocol().toLowerCase().equals("mxtcp"))
                transferQuality = TransferDownloadQuality.TCP;
            else
                transferQuality = TransferDownloadQuality.HTTP;
        }
        catch (Exception e) {
            // Any failure while reading the instance or its URL falls back to UDP.
            transferQuality = TransferDownloadQuality.UDP;
        }
        logger.debug(transfer.getPackageName() + ": transfer quality=" + transferQuality);
    }

    @Override
    public void fileHeader(FileTransfer file) {
    }

    @Override
    public void preFile(FileTransfer file) {
        logger.debug(transfer.getPackageName() + ": active file=" + activeFilename);
        // Remembered for the progress updates that follow.
        activeFilename = file.getFileString();
    }

    public void filePosition(FileTransfer file, long percentComplete) {
    }

    public void fileProgress(FileTransfer file, long increment) {
    }

    @Override
    public void postFile(FileTransfer file) {
    }

    @Override
    public void skipFile(FileTransfer file) {
    }

    @Override
    public void postTransfer(CompletionStatus stat) {
    }

    @Override
    public void statusUpdate(StatusEvent status) {
    }

    @Override
    public void exception(Exception e) {

        // Cancellations and the listed failure warnings are checked first, so they mark the
        // transfer fatal even though they are warnings.
        if (e instanceof TransferCancelledWarning || isTransferFailureWarning(e)) {
            logger.warn(transfer.getPackageName() + ": remote cancellation -- retries are not possible", e);
            retryable = false;
            fatalCondition = true;
        } else if ((e instanceof TransferWarning || e instanceof RetryableSituationWarning) && !fatalCondition)  {
            logger.info(transfer.getPackageName() + ": a warning or retriable exception has occurred", e);
            retryable = true;

            // a path that cannot be found is treated as fatal
            if (transfer!=null && e.getMessage()!=null && e.getMessage().contains("cannot find the path")){
            	retryable = false;
                fatalCondition = true;
                transfer.setStatus(StatusType.EXISTINGFILE.toString());
            }
            
        } else {
            // fatal cases
            logger.error(transfer.getPackageName() + ": a fatal exception has occurred -- retries are not possible", e);
            retryable = false;
            fatalCondition = true;
            // The EXISTINGDIRECTORY marker is likewise read back when a download ends cancelled.
            if (e instanceof DirectoryWithSameNameExistsException) {
                logger.error("There was a directory with the same name as one of the files in the package");
                transfer.setStatus(StatusType.EXISTINGDIRECTORY.toString());
            }
        }
    }

    @Override
    public void connectionStatusComponentQueued(ComponentQueuedStatusEvent status) {
        logger.debug(transfer.getPackageName() + ": queued status event=" + status);
        lastComponentQueuedStatus = status;
        // Each queued event moves the transfer to QUEUED; a later CONNECTED status sets it back to
        // ACTIVE.
        transferService.updateStatus(transfer.getId(), StatusType.QUEUED);
    }

    @Override
    public void connectionStatusSetBandwidth(TransferBandwidthStatusEvent status) {
        logger.debug(transfer.getPackageName() + ": bandwidth status event=" + status);
    }


    /**
     * Warnings that exception treats as fatal and that turn a WARNING completion into FAILURE in
     * the subclasses.
     */
    protected static Class[] warningsToForceTransferFailure =  {
            FileNotFoundWarning.class,
            RemoteCannotUseFilenameWarning.class,
            FileHasBeenMovedWarning.class,
            RemoteAgentWarning.class,
    };

    /**
     * Returns true if the exception is an instance of any listed class, subclasses included.
     */
    protected boolean isTransferFailureWarning(Exception warning) {

        for (Class check : warningsToForceTransferFailure) {
            if (check.isInstance(warning))
                return true;
        }
        return false;
    }

    /**
     * Errors that turn a CANCELLED completion into FAILURE in the subclasses.
     */
    protected static Class[] exceptionsToForceTransferFailure =  {
    		InvalidAuthenticationException.class,
            MaximumRetriesExceededException.class,
        };

    protected boolean isTransferFailureException(Exception exception) {

        for (Class check : exceptionsToForceTransferFailure) {
            if (check.isInstance(exception))
                return true;
        }
        return false;
    }


    /**
     * Must be set before the engine starts calling back, because the callbacks dereference
     * transfer, engine and transferService.
     */
    public void setTransfer(Transfer transfer) {
        this.transfer = transfer;
    }

    public void setTransferEngine(TransferEngine engine) {
        this.engine = engine;
    }

    public ComponentQueuedStatusEvent getLastComponentQueuedStatus() {
        return lastComponentQueuedStatus;
    }

    public String getActiveFilename() {
        return activeFilename;
    }

    public void setUserStopped(boolean userStopped) {
        this.userStopped = userStopped;
    }

    public TransferDownloadQuality getTransferQuality() {
        return transferQuality;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public void setTransferService(TransferService transferService) {
        this.transferService = transferService;
    }
}
