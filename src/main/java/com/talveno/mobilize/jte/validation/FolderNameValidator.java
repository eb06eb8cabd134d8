/*
 * Validates the upload or download folder field of the subscription dialog, with one instance for
 * each direction chosen at construction. It reads the folder text from the dialog's choosers
 * rather than from the argument. For an enabled field it checks, in turn, that the text is
 * non-empty, at most 1024 characters, not an existing file, absolute and resolvable. It then
 * checks that the download folder is not inside the upload folder and that no other subscription
 * uses the folder. Each failing check overwrites errorMessage, so the last one reported wins.
 * Afterwards it asks the other field's chooser to validate, guarded by validateOtherField.
 */
package com.talveno.mobilize.jte.validation;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.EditSubscriptionDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FolderNameValidator implements IFieldValidator<String> {

	protected EditSubscriptionDialog editSubscriptionDialog = null;

	/**
	 * Chooses which checkbox, chooser text, conflict query and message wording isValid uses.
	 */
	protected boolean isUploadValidator = false;
	// the error message used when this validator fails
	protected String errorMessage = null;
	// flag is used to prevent endless validation between download and upload field.
	protected boolean validateOtherField = true;

	protected SubscriptionService subscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService();
	
	/**
	 * Id of the subscription being edited, passed with the path to the conflict queries.
	 */
	private long subscriptionId;

	public FolderNameValidator(EditSubscriptionDialog editSubscriptionDialog, boolean isUpload) {
		this.editSubscriptionDialog = editSubscriptionDialog;
		this.subscriptionId = editSubscriptionDialog.getSubscription().getId();
		isUploadValidator = isUpload;
	}

	/**
	 * Holds the message from the most recent failing isValid call.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * This validator never warns: there is no warning message, and warningExist always returns
	 * false.
	 */
	public String getWarningMessage() {
		return null;
	}

	@Override
	public boolean isValid(String contents) {
		boolean isValid = true;
		boolean isEnableUploadChecked = editSubscriptionDialog.getEnableUploadsCheckboxButton().getSelection();
		boolean isEnableDownloadChecked = editSubscriptionDialog.getEnableDownloadsCheckboxButton().getSelection();

		// a disabled direction accepts any path, including an empty one
		if(isUploadValidator && isEnableUploadChecked || !isUploadValidator && isEnableDownloadChecked) {
			// The OS name only changes the wording of the required, file-exists and invalid-path
			// messages.
			boolean useWindowsErrorMessage = getOsName().toLowerCase().startsWith("windows");
			// The passed contents are replaced by the chooser's own text for this direction.
			if(isUploadValidator) {
				contents = editSubscriptionDialog.getUploadFolderChooser().getTextControl().getText(true);
			} else {
				contents = editSubscriptionDialog.getDownloadFolderChooser().getTextControl().getText(true);
			}
			if (contents.trim().isEmpty()) {
				errorMessage = String.format(useWindowsErrorMessage
								? Messages.getString("EditSubscriptionDialog.folderText.error.required.windows")
								: Messages.getString("EditSubscriptionDialog.folderText.error.required.nonWindows"),
						isUploadValidator
								? Messages.getString("EditSubscriptionDialog.folderText.error.required.upload")
								: Messages.getString("EditSubscriptionDialog.folderText.error.required.download"));
				isValid = false;

			} else if (contents.length() > 1024) {
				errorMessage = String.format(Messages.getString("EditSubscriptionDialog.folderText.error.too.long"),
								isUploadValidator
										? Messages.getString("EditSubscriptionDialog.folderText.error.too.long.upload")
										: Messages.getString("EditSubscriptionDialog.folderText.error.too.long.download"));
				isValid = false;

			} else {
				try {
					File file = new File(contents);
					if (file.exists() && file.isFile()) {
						errorMessage = String.format(useWindowsErrorMessage
										? Messages.getString("EditSubscriptionDialog.folderText.error.fileExists.windows")
										: Messages.getString("EditSubscriptionDialog.folderText.error.fileExists.nonWindows"),
								isUploadValidator
										? Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.uploads")
										: Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.downloads"));
						isValid = false;

					} else if (!file.isAbsolute()) {
						errorMessage = String.format(useWindowsErrorMessage
										? Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.windows")
										: Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.nonWindows"),
								isUploadValidator
										? Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.uploads")
										: Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.downloads"));
						isValid = false;
					}
					// try to get the canonical path of this path just to see if the path is valid
					// if path isn't correct, then this getCanonicalPath will throw an error
					// if there is no error, just ignore it.
					file.getCanonicalPath();

				} catch (IOException ioex) {
					// Reached when getCanonicalPath throws IOException, which the comment above
					// relies on to reject malformed paths.
					errorMessage = String.format(useWindowsErrorMessage
									? Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.windows")
									: Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.nonWindows"),
							isUploadValidator
									? Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.uploads")
									: Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.downloads"));
					isValid = false;
				}
			}

			// make sure download folder is not subfolder of upload folder
			// only check if both are enabled
			String dirSep = System.getProperty("file.separator");
			// Both paths are rebuilt on every call, made absolute and lower-cased, so the nesting
			// check ignores case.
			String uploadPath = new File(editSubscriptionDialog.getUploadFolderChooser().getTextControl().getText(true)).getAbsolutePath().toLowerCase();
			String downloadPath = new File(editSubscriptionDialog.getDownloadFolderChooser().getTextControl().getText(true)).getAbsolutePath().toLowerCase();

			// add trailing separator to paths if not present to avoid prefix match being a problem
			if (!uploadPath.endsWith(dirSep)) uploadPath += dirSep;
			if (!downloadPath.endsWith(dirSep)) downloadPath += dirSep;

			// Applies only when both directions are enabled.
			if (downloadPath.startsWith(uploadPath) && isEnableDownloadChecked && isEnableUploadChecked) {
				errorMessage = Messages.getString("EditSubscriptionDialog.folderText.error.nestedDownloaDirectory");
				isValid = false;
			}
			
			// check for conflicts against the existing subscriptions' folders
			if (isUploadValidator && uploadPath.trim().length() > 0) {
				// The query gets the lower-cased, separator-terminated path built above.
				List<Subscription> subscriptionsInConflict = subscriptionService.getSubscriptionsInConflictWithUploadPath(uploadPath, subscriptionId);
				if (subscriptionsInConflict.size() > 0) {
					String subscriptionNames = "";
					for (Subscription subscription : subscriptionsInConflict) {
						subscriptionNames += ", " + subscription.getChannelName();
					}
					// Drops the leading separator, e.g. ", A, B" becomes "A, B"; the pattern has
					// no regex metacharacters.
					subscriptionNames = subscriptionNames.replaceFirst(", ", "");
					
					// Arguments are the direction word, "s" when more than one subscription
					// conflicts, and the joined channel names.
					errorMessage = String.format(Messages.getString("EditSubscriptionDialog.folderText.error.uploaDirectoryConflict"), 
							Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.uploads"),
							(subscriptionsInConflict.size() > 1) ? "s" : "",
							subscriptionNames);
					isValid = false;
				} 
			} else if (!isUploadValidator && downloadPath.trim().length() > 0) {
				List<Subscription> subscriptionsInConflict = subscriptionService.getSubscriptionsInConflictWithDownloadPath(downloadPath, subscriptionId);
				if (subscriptionsInConflict.size() > 0) {
					String subscriptionNames = "";
					for (Subscription subscription : subscriptionsInConflict) {
						subscriptionNames += ", " + subscription.getChannelName();
					}
					subscriptionNames = subscriptionNames.replaceFirst(", ", "");
					
					errorMessage = String.format(Messages.getString("EditSubscriptionDialog.folderText.error.uploaDirectoryConflict"), 
							Messages.getString("EditSubscriptionDialog.folderText.error.invalidPath.downloads"),
							(subscriptionsInConflict.size() > 1) ? "s" : "",
							subscriptionNames);
					isValid = false;				
				}
			}
		}
		
		// The flag is cleared before asking the other chooser to validate, so if that leads back
		// into this validator the nested call skips the cross-check.
		if (validateOtherField) {
			if(isUploadValidator) {
				validateOtherField = false;
				// validate download field
				editSubscriptionDialog.getDownloadFolderChooser().validate();
			} else {
				validateOtherField = false;
				// validate upload field
				editSubscriptionDialog.getUploadFolderChooser().validate();
			}
		}
		// Reset so the next edit of this field again triggers the other field's check.
		validateOtherField = true;
		return isValid;
	}

	@Override
	public boolean warningExist(String contents) {
		return false;
	}

	/**
	 * Protected so a subclass can supply a different OS name.
	 */
	protected String getOsName() {
		return System.getProperty("os.name");
	}

	protected Subscription getSubscription() {
		return editSubscriptionDialog.getSubscription();
	}
}
