/*
 * Maps the engine's final completion status for an upload onto the transfer's next status and
 * passes it to the transfer service. It upgrades WARNING or CANCELLED to FAILURE the same way as
 * the download listener. Any outcome that is neither a failure nor a cancellation moves the
 * transfer to DELIVERING rather than SUCCESSFUL. Before handing off, it stores the engine's
 * sandbox as the transfer's upload path.
 */
package com.talveno.mobilize.jte.service.listener;

import com.talveno.interactivetransfer.engine.TransferListener.CompletionStatus;
import com.talveno.mobilize.jte.model.Transfer.StatusType;

import java.util.Queue;

public class UploadTransferListener extends DesktopClientTransferListener {

    public UploadTransferListener() {
    }

    @Override
    public void postTransfer(CompletionStatus completionStatus) {

        logger.info(transfer.getPackageName() + ": completion status=" + completionStatus);

        if (progressTimer != null) {
            // Ends the progress polling so no further timer ticks are scheduled after the final
            // status.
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
                // Stops at the first warning that is on the failure list.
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
                // Example: an InvalidAuthenticationException in the error list turns a CANCELLED
                // upload into FAILURE.
                if (isTransferFailureException(error)) {
                    adjustedCompletionStatus = CompletionStatus.FAILURE;
                    break;
                }
            }
        }

        logger.debug(transfer.getPackageName() + ": completion adjustedStatus=" + adjustedCompletionStatus);

        if (adjustedCompletionStatus.equals(CompletionStatus.SUCCESSFUL)) {
            newTransferStatus = StatusType.DELIVERING;
        } else if (adjustedCompletionStatus.equals(CompletionStatus.CANCELLED)) {
            // Unlike downloads, there are no existing-file or existing-directory outcomes here; a
            // cancellation that is neither user-stopped nor retryable is simply CANCELLED.
            if (userStopped)
                newTransferStatus = StatusType.STOPPED;
            else if (retryable)
                newTransferStatus = StatusType.RETRYING;
            else
                newTransferStatus = StatusType.CANCELLED;

            logger.warn("transfer of package '" + transfer.getPackageName() + "' was cancelled");
            logger.warn("a log file for the transfer of package '" + transfer.getPackageName() + "' can be found at: " + engine.getLocalLogfile());

        } else if (adjustedCompletionStatus.equals(CompletionStatus.FAILURE)) {
            newTransferStatus = StatusType.FAILURE;
            logger.error("transfer of package '" + transfer.getPackageName() + "' failed");
            logger.error("a log file for the transfer of package '" + transfer.getPackageName() + "' can be found at: " + engine.getLocalLogfile());

        } else if (adjustedCompletionStatus.equals(CompletionStatus.WARNING)) {
            // A warning not on the failure list still lets the upload proceed to delivery, with
            // the log file location logged for follow-up.
            newTransferStatus = StatusType.DELIVERING;
            logger.warn("transfer of package '" + transfer.getPackageName() + "' CompletionStatus=WARNING");
            logger.warn("a log file for the transfer of package '" + transfer.getPackageName() + "' can be found at: " + engine.getLocalLogfile());

        } else {
            newTransferStatus = StatusType.DELIVERING;
        }

        logger.info(transfer.getPackageName() + ": completion status=" + newTransferStatus);

        // Record the upload path for this transfer
        transfer.setAgentUploadPath(engine.getSandbox());

        transferService.updatePostUpload(transfer, subscription, newTransferStatus);
    }
}
