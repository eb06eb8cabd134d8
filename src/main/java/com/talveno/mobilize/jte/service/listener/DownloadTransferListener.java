/*
 * Maps the engine's final completion status for a download onto the transfer's stored status and
 * hands it to the transfer service. Some WARNING or CANCELLED completions are first upgraded to
 * FAILURE by scanning the engine's warning or error list. A cancellation is then split into
 * stopped, retrying, existing-directory, existing-file or plain cancelled, using the flags and
 * markers kept by the parent listener.
 */
package com.talveno.mobilize.jte.service.listener;

import com.talveno.interactivetransfer.engine.TransferListener.CompletionStatus;
import com.talveno.mobilize.jte.model.Transfer.StatusType;

import java.util.Queue;

public class DownloadTransferListener extends DesktopClientTransferListener {

    public DownloadTransferListener() {
    }

    @Override
    public void postTransfer(CompletionStatus completionStatus) {

        logger.info(transfer.getPackageName() + ": completion status=" + completionStatus);
        
        if (progressTimer != null) {
            // Stops the progress polling started in preTransfer.
            progressTimer.cancel();
        }

        CompletionStatus adjustedCompletionStatus = completionStatus;
        StatusType newTransferStatus = null;

        /*
         * in some cases, the completion status is WARNING or CANCELLED, when
         * really, there was a fatal event that won't allow for re-transfer
         */

        if (completionStatus.equals(CompletionStatus.WARNING)) {
            Queue<Exception> warnings = engine.getWarningList();
            for (Exception warning : warnings) {
                // One listed warning is enough; the loop stops at the first match.
                if (isTransferFailureWarning(warning)) {
                    adjustedCompletionStatus = CompletionStatus.FAILURE;
                    break;
                }
            }
        }
        // retryable is set by the exception listener in DesktopClientTransferListener
        else if (completionStatus.equals(CompletionStatus.CANCELLED)) {
            Queue<Exception> errors = engine.getErrorList();
            for (Exception error : errors) {
                // Example: a CANCELLED completion whose error list holds a
                // MaximumRetriesExceededException becomes FAILURE, even if retryable was set.
                if (isTransferFailureException(error)) {
                    adjustedCompletionStatus = CompletionStatus.FAILURE;
                    break;
                }
            }
        }

        logger.debug(transfer.getPackageName() + ": completion adjustedStatus=" + adjustedCompletionStatus);

        if (adjustedCompletionStatus.equals(CompletionStatus.SUCCESSFUL)) {
            newTransferStatus = StatusType.SUCCESSFUL;
        } else if (adjustedCompletionStatus.equals(CompletionStatus.CANCELLED)) {
            // Order matters: a user stop wins over retryable, which wins over the markers that
            // exception wrote into the transfer status.
            if (userStopped)
                newTransferStatus = StatusType.STOPPED;
            else if (retryable)
                newTransferStatus = StatusType.RETRYING;
            else if (transfer.getStatus().equals(StatusType.EXISTINGDIRECTORY.toString())){
            	newTransferStatus =  StatusType.EXISTINGDIRECTORY;
            } else if (transfer.getStatus().equals(StatusType.EXISTINGFILE.toString())){
            	newTransferStatus =  StatusType.EXISTINGFILE;
            } else {
                newTransferStatus = StatusType.CANCELLED;
            }
            logger.warn("transfer of package '" + transfer.getPackageName() + "' was cancelled");
            logger.warn("a log file for the transfer of package '" + transfer.getPackageName() + "' can be found at: " + engine.getLocalLogfile());

        } else if (adjustedCompletionStatus.equals(CompletionStatus.FAILURE)) {
            newTransferStatus = StatusType.FAILURE;
            logger.error("transfer of package '" + transfer.getPackageName() + "' failed");
            logger.error("a log file for the transfer of package '" + transfer.getPackageName() + "' can be found at: " + engine.getLocalLogfile());

        } else if (adjustedCompletionStatus.equals(CompletionStatus.WARNING)) {
            // A warning that is not on the failure list still counts as a successful download.
            newTransferStatus = StatusType.SUCCESSFUL;

        } else {
            newTransferStatus = StatusType.SUCCESSFUL;
        }

        // Hands the chosen status and the subscription to the service for its post-download
        // handling.
        transferService.updatePostDownload(transfer, subscription, newTransferStatus);
    }
}
