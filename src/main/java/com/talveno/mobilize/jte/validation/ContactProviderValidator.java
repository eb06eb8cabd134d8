/*
 * Checks, before a subscription is saved, that the provider address and credentials typed into the
 * subscription dialog reach a licensed provider, and that the chosen upload setting matches the
 * user's permissions. Both public entry points run their work under an SWT busy cursor. Each
 * starts with init, which clears the result fields and builds a scratch Subscription from the
 * dialog, then calls updateProviderInfoAndVerifyConnectivityAndLicensing. Only the full check goes
 * on to read permissions, choosing the channel or inbox path by the provider's API version and the
 * category id. Results stay in fields that the dialog reads through the getters after the call
 * returns.
 */
package com.talveno.mobilize.jte.validation;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.dialog.ConfirmationDialog;
import com.talveno.mobilize.jte.exception.BadCertException;
import com.talveno.mobilize.jte.exception.ProviderTooOldException;
import com.talveno.mobilize.jte.model.Channel;
import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.VersionService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.service.impl.TrayItemNotificationServiceImpl;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.EditSubscriptionDialog;
import com.talveno.mobilize.util.DDSCrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.springframework.util.StringUtils;

public class ContactProviderValidator {

    private static final Logger logger = Logger.getLogger(ContactProviderValidator.class);

    protected SubscriptionService subscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService();
    protected VersionService versionService = ServiceFactoryImpl.getInstance().getVersionService();

    protected EditSubscriptionDialog editSubscriptionDialog = null;

    /**
     * Set by any failing step; isValid returns its negation.
     */
    protected boolean encounteredValidationError = false;
    /**
     * Permission results from the provider; they stay false when permissions were never read.
     */
    protected boolean canUpload = false;
    protected boolean canDownload = false;
    /**
     * Text shown to the user; null when connectivity failed or was never checked, and an empty
     * string after a passing ACL check.
     */
    protected String errorMessageString = null;
    /**
     * True when the provider's API version compares equal to or above 2.0.0; false when the
     * comparison throws.
     */
    protected boolean isProviderApiV2OrAbove = false;

    /**
     * Becomes true once the permission calls to the provider have returned, so callers can tell
     * fetched permissions from the false defaults.
     */
    protected boolean aclsWereValidated = false;

    /**
     * Whether the provider lets this user send packages; on the channel path it is combined with
     * the channel's publish right to give canUpload.
     */
    protected boolean userCanSend = false;

    public ContactProviderValidator(EditSubscriptionDialog editSubscriptionDialog) {
        this.editSubscriptionDialog = editSubscriptionDialog;
    }

    public void validate() {
        // BusyIndicator.showWhile runs the runnable on the calling thread and returns only when it
        // has finished, so every result field is set once validate returns.
        BusyIndicator.showWhile(Display.getDefault(), new ValidateEverythingRunnable());
    }

    /**
     * Lighter check that stops after connectivity, certificate and licensing, leaving every
     * permission field at its init default.
     */
    public void validateProviderConnectivityAndLicensing() {
        BusyIndicator.showWhile(Display.getDefault(), new ValidateProviderConnectivityAndLicensingRunnable());
    }

    public boolean isValid() {
        return !encounteredValidationError;
    }

    /**
     * Resets every result field so one validator can be run many times. It then builds an unsaved
     * Subscription carrying only what the provider calls need: the dialog subscription's category
     * id, plus the URL, username and password as currently typed.
     */
    protected Subscription init() {
        encounteredValidationError = false;
        canUpload = false;
        canDownload = false;
        errorMessageString = null;
        isProviderApiV2OrAbove = false;
        aclsWereValidated = false;
        userCanSend = false;

        Subscription verifySubscription = new Subscription();
        verifySubscription.setCategoryId(editSubscriptionDialog.getSubscription().getCategoryId());
        verifySubscription.setMxServerURL(
                editSubscriptionDialog.getProviderUrlCombo()
                        .getText(true)
                        .trim()
                        .replaceFirst("/*$", "")
        );
        verifySubscription.setUsername(editSubscriptionDialog.getUsernameText().getText(true));
        // The password is encrypted with the username as the first argument, the same
        // encryptWrapper call PasswordValidator uses for its length check.
        verifySubscription.setPassword(
                new DDSCrypt().encryptWrapper(
                        verifySubscription.getUsername(),
                        editSubscriptionDialog.getPasswordText().getText(true)
                )
        );
        return verifySubscription;
    }

    protected class ValidateProviderConnectivityAndLicensingRunnable implements Runnable {
        @Override
        public void run() {
            doValidateProviderConnectivityAndLicensing();
        }
    }

    /**
     * Sets encounteredValidationError only from the returned message.
     */
    protected void doValidateProviderConnectivityAndLicensing() {
        Subscription verifySubscription = init();
        Provider provider = new Provider(verifySubscription);

        errorMessageString = updateProviderInfoAndVerifyConnectivityAndLicensing(verifySubscription, provider);
        if (errorMessageString != null) {
            encounteredValidationError = true;
        }
    }

    protected class ValidateEverythingRunnable implements Runnable {
        @Override
        public void run() {
            doValidateEverything();
        }
    }

    /**
     * Permission checks run only when the connectivity step returned no message, because they need
     * a reachable, licensed provider and the API version flag that step sets.
     */
    protected void doValidateEverything() {
        Subscription verifySubscription = init();
        Provider provider = new Provider(verifySubscription);

        errorMessageString = updateProviderInfoAndVerifyConnectivityAndLicensing(verifySubscription, provider);
        if (errorMessageString != null) {
            encounteredValidationError = true;
        }

        if (!encounteredValidationError) {
            if (isProviderApiV2OrAbove) {
                validateMx95AndAbove(verifySubscription);
            }
            else {
                validateMx941(verifySubscription);
            }
        }
    }

    /**
     * Path for providers below API 2.0.0. Downloads and sending are taken as allowed and uploads
     * are not. With the upload box ticked, the ACL check therefore always adds the
     * server.no.upload message, since isProviderApiV2OrAbove is false here. Category id 0 is
     * passed as the inbox case, and aclsWereValidated stays false.
     */
    protected void validateMx941(Subscription verifySubscription) {
        canDownload = true; // always true
        userCanSend = true; // always true
        canUpload = false; // always false
        checkUploadDownloadSelectionsBasedOnAcls(verifySubscription, editSubscriptionDialog.getSubscription().getCategoryId() == 0);
    }

    /**
     * Path for API 2.0.0 and above. A nonzero category id means a channel: send permission and the
     * channel tree are fetched, and the selected channel's read and publish flags decide the
     * permissions. Category id 0 means the inbox: send permission alone decides upload, and
     * receive permission decides download.
     */
    protected void validateMx95AndAbove(Subscription verifySubscription) {
        if (editSubscriptionDialog.getSubscription().getCategoryId() != 0) {
            List<Channel> channels = new ArrayList<Channel>();
            try {
                logger.debug("verifying whether user can send");
                userCanSend = subscriptionService.canUserSendPackages(verifySubscription);

                logger.debug("obtaining category ACL tree");
                channels = subscriptionService.getChannelsList(verifySubscription);
            }
            catch (Exception e) {
                encounteredValidationError = true;
                errorMessageString = getGenericConnectionErrorMessageString();
                logger.error(
                        "failed to connect to provider for validation"
                                + ", provider: " + verifySubscription.getMxServerURL()
                                + ", username: " + verifySubscription.getUsername()
                                + ", error message: " + e.getMessage()
                );
             }

            if (!encounteredValidationError) {
                // The channel may sit at any depth of the returned tree, hence the recursive
                // search.
                Channel channel = getChannelById(channels, verifySubscription.getCategoryId());
                if (channel == null) {
                    encounteredValidationError = true;
                    errorMessageString = Messages.getString("EditSubscriptionDialog.cant.find.channel.in.list.validation.error");
                    logger.error("failed to find selected channel in the list returned from provider for validation"
                            + ", channelId: " + verifySubscription.getCategoryId()
                            + ", provider: " + verifySubscription.getMxServerURL()
                            + ", username: " + verifySubscription.getUsername()
                    );
                }
                else {
                    canDownload = channel.getCanRead();
                    // Upload needs both rights, e.g. userCanSend true with canPublish false gives
                    // canUpload false, which the ACL check reports if uploads are ticked.
                    canUpload = userCanSend && channel.getCanPublish();
                }

                // Set once both provider calls have returned without error.
                aclsWereValidated = true;
            }

            if (!encounteredValidationError) checkUploadDownloadSelectionsBasedOnAcls(verifySubscription, false);
        }
        else {
            try {
                logger.debug("verifying whether user can send");
                // For the inbox, upload permission is the send permission itself.
                canUpload = userCanSend = subscriptionService.canUserSendPackages(verifySubscription);
                logger.debug("verifying whether user can receive");
                canDownload = subscriptionService.canUserReceivePackages(verifySubscription);
                aclsWereValidated = true;
            }
            catch (Exception e) {
                encounteredValidationError = true;
                errorMessageString = getGenericConnectionErrorMessageString();
                logger.error("failed to connect to provider for validation"
                        + ", provider: " + verifySubscription.getMxServerURL()
                        + ", username: " + verifySubscription.getUsername()
                        + ", error message: " + e.getMessage()
                );
            }

            if (!encounteredValidationError) checkUploadDownloadSelectionsBasedOnAcls(verifySubscription, true);
        }
    }

    /**
     * Returns null on success, or else the message to show. The provider is first queried without
     * accepting an unknown certificate. A BadCertException asks the user and, on yes, repeats the
     * query with acceptance, then clears certificate suspension for the stored subscriptions to
     * the same URL. The local errorMessageString shadows the field, which the callers assign from
     * the return value.
     */
    protected String updateProviderInfoAndVerifyConnectivityAndLicensing(Subscription verifySubscription, Provider provider) {
        String errorMessageString = null;
        try {
            logger.debug("verifying MX server support WITHOUT auto cert accept");
            subscriptionService.updateProviderInfo(provider, false);
        }
        catch (ProviderTooOldException providerTooOldException) {
            errorMessageString = Messages.getString("EditSubscriptionDialog.provider.too.old.validation.error");
            logger.error(errorMessageString +
                    ", provider: " + verifySubscription.getMxServerURL() +
                    ", error message: " + providerTooOldException.getMessage()
            );
        }
        catch (BadCertException badCertException) {
            logger.debug("encountered bad cert exception, will ask user to resolve");
            // Id -1 marks a subscription not yet saved, selecting insert wording over update
            // wording.
            boolean isNewSubscription = editSubscriptionDialog.getSubscription().getId() == -1;
            // Preset so that a refusal, or a failed retry, leaves the certificate message as the
            // result.
            errorMessageString = isNewSubscription ?
                    Messages.getString("EditSubscriptionDialog.bad.cert.validation.error.insert") :
                    Messages.getString("EditSubscriptionDialog.bad.cert.validation.error.update");
            boolean acceptCert = askToAcceptCert(isNewSubscription);
            if (acceptCert) {
                logger.debug("verifying MX server support WITH auto cert accept");
                try {
                    subscriptionService.updateProviderInfo(provider, true);
                    // Cleared only after the second query succeeds; if propagation then throws,
                    // the generic catch below replaces it with the connection message.
                    errorMessageString = null;
                    propagateSslCertResolution(verifySubscription);
                }
                catch (ProviderTooOldException providerTooOldException) {
                    errorMessageString = Messages.getString("EditSubscriptionDialog.provider.too.old.validation.error");
                    logger.error(
                            errorMessageString +
                                    ", provider: " + verifySubscription.getMxServerURL() +
                                    ", error message: " + providerTooOldException.getMessage()
                    );
                }
                catch (BadCertException anotherBadCertException) {
                    errorMessageString = isNewSubscription ?
                            Messages.getString("EditSubscriptionDialog.bad.cert.validation.error.insert") :
                            Messages.getString("EditSubscriptionDialog.bad.cert.validation.error.update");
                    logger.debug("encountered another bad cert exception, will cancel channel save");
                }
                catch (Exception e) {
                    errorMessageString = getGenericConnectionErrorMessageString();
                    logger.error(
                            errorMessageString +
                                    ", provider: " + verifySubscription.getMxServerURL() +
                                    ", username: " + verifySubscription.getUsername() +
                                    ", error message: " + e.getMessage()
                    );
                }
            }
            else {
                logger.debug("user chose not to resolve the cert issue, will cancel channel save");
            }
        }
        catch (Exception e) {
            errorMessageString = getGenericConnectionErrorMessageString();
            logger.error(
                    errorMessageString +
                            ", provider: " + verifySubscription.getMxServerURL() +
                            ", username: " + verifySubscription.getUsername() +
                            ", error message: " + e.getMessage()
            );
        }

        // Version and licensing are checked only after a successful query, because both are read
        // from the Provider it filled in.
        if (errorMessageString == null) {
            verifySubscription.setApiVersion(provider.getApiVersion());

            try {
                // A version string that cannot be compared is treated as below 2.0.0.
                isProviderApiV2OrAbove = versionService.isVersionEqualOrGreater(provider.getApiVersion(), "2.0.0");
            }
            catch (Exception e) {
                isProviderApiV2OrAbove = false;
            }

            // An unlicensed provider fails even on a newer API, while isProviderApiV2OrAbove keeps
            // its computed value.
            if (!provider.getIsLicensed()) {
                errorMessageString = Messages.getString("EditSubscriptionDialog.provider.not.licensed.validation.error");
                logger.error(errorMessageString +
                        ", provider: " + verifySubscription.getMxServerURL()
                );
            }
        }
        return errorMessageString;
    }

    /**
     * Holds the Subscription.class lock while reading and updating stored statuses, so other code
     * locking the same class cannot interleave. The first subscription stored for this URL stands
     * for the provider's status. Only when it is SUSPEND_CERT are the stored provider status, each
     * listed copy, the subscriptions table and the tray switched to GOOD. The good-subscription
     * ids are reloaded in every case, outside the lock.
     */
    protected void propagateSslCertResolution(Subscription verifySubscription) {
        synchronized(Subscription.class) {
            List<Subscription> sameProviderSubscriptions =
                    subscriptionService.getSubscriptionsByProviderUrl(verifySubscription.getMxServerURL());

            if (sameProviderSubscriptions.size() > 0) {
                Subscription sameProviderSubscription = sameProviderSubscriptions.get(0);
                if (sameProviderSubscription.getProviderStatus() ==
                        Subscription.SubscriptionStatusType.SUSPEND_CERT) {

                    subscriptionService.updateProviderStatus(verifySubscription.getMxServerURL(), Subscription.SubscriptionStatusType.GOOD);
                    for (Subscription subscription : sameProviderSubscriptions) {
                        subscription.setProviderStatus(Subscription.SubscriptionStatusType.GOOD);
                    }
                    ThickClient.mainDialog.getSubscriptionsPanel().getSubscriptionsTable()
                            .reloadObjectsFromDbBuffered();

                    TrayItemNotificationServiceImpl.getInstance().postSubscriptionStatusChangedNotification(
                            sameProviderSubscriptions, true);
                    TrayItemNotificationServiceImpl.getInstance().refreshTrayIcon();
                }
            }
        }

        subscriptionService.reloadGoodSubscriptionIdsFromDb();
    }

    /**
     * Shows a yes/no dialog worded for insert or update and stores it on the edit dialog. The
     * answer is read after open returns, and only SWT.YES counts as acceptance.
     */
    protected Boolean askToAcceptCert(boolean isNewSubscription) {
        editSubscriptionDialog.setConfirmationOrErrorDialog(
                new ConfirmationDialog(
                        editSubscriptionDialog.getShell(),
                        isNewSubscription ?
                                Messages.getString("EditSubscriptionDialog.autoUpdateCertificate.message.box.message.insert") :
                                Messages.getString("EditSubscriptionDialog.autoUpdateCertificate.message.box.message.update"),
                        Messages.getString("EditSubscriptionDialog.autoUpdateCertificate.message.box.title"),
                        null
                )
        );
        editSubscriptionDialog.getConfirmationOrErrorDialog().open();
        return editSubscriptionDialog.getConfirmationOrErrorDialog().getResponse() == SWT.YES;
    }

    /**
     * Depth-first search in list order that checks each channel before its children. It returns
     * the first match, or null when channels is null or nothing matches.
     */
    protected Channel getChannelById(List<Channel> channels, long searchByChannelId) {
        if (channels != null) {
            for (Channel channel : channels) {
                if (channel.getId().equals(searchByChannelId)) {
                    return channel;
                }
                else if (channel.getChildren() != null && channel.getChildren().size() > 0) {
                    Channel foundChannel = getChannelById(channel.getChildren(), searchByChannelId);
                    if (foundChannel != null) {
                        return foundChannel;
                    }
                }
            }
        }
        return null;
    }

    protected String getGenericConnectionErrorMessageString() {
        if (editSubscriptionDialog.getSubscription().getId() == -1){
            return Messages.getString("EditSubscriptionDialog.cant.connect.to.provider.for.validation.insert.error");
        }else{
            return Messages.getString("EditSubscriptionDialog.cant.connect.to.provider.for.validation.update.error");
        }

    }

    /**
     * Builds the save-blocking message for the upload setting. With uploads ticked, at most one
     * reason is added, tested in this order: provider below 2.0.0, user cannot send, then missing
     * channel or inbox rights. The inbox flag only picks the wording for that last case. Any text,
     * including text already in errorMessageString, gets the cannot-save prefix and fails the
     * validation; otherwise the field is left as an empty string.
     */
    protected void checkUploadDownloadSelectionsBasedOnAcls(Subscription verifySubscription, boolean validatingInbox) {
        String inboxOrChannelString = validatingInbox ? Messages.getString("EditSubscriptionDialog.validation.error.acls.dont.match.inbox"):
                Messages.getString("EditSubscriptionDialog.validation.error.acls.dont.match.channel") ;
        if (errorMessageString == null){
            errorMessageString = "";
        }
        if (editSubscriptionDialog.getEnableUploadsCheckboxButton().getSelection()) {
            if (!isProviderApiV2OrAbove) {
                errorMessageString += Messages.getString("EditSubscriptionDialog.validation.error.server.no.upload");
            }
            else if (!userCanSend) {
                errorMessageString += Messages.getString("EditSubscriptionDialog.validation.error.user.cant.send");
            }
            else if (!canUpload) {
                errorMessageString += String.format(Messages.getString("EditSubscriptionDialog.validation.error.acls.dont.match.upload"),inboxOrChannelString);
            }
        }

        if (StringUtils.hasText(errorMessageString)) {
            errorMessageString = Messages.getString("EditSubscriptionDialog.validation.error.cannot.save") + errorMessageString;
            encounteredValidationError = true;
        }
    }

    public boolean getEncounteredValidationError() { return encounteredValidationError; }

    public boolean getCanUpload() { return canUpload; }
    public boolean getCanDownload() { return canDownload; }
    public String getErrorMessageString() { return errorMessageString; }

    /**
     * True only when the API 2.0.0+ path read permissions without error.
     */
    public boolean getAclsWereValidated() { return aclsWereValidated; }
    public boolean getIsProviderApiV2OrAbove() { return isProviderApiV2OrAbove; }


}
