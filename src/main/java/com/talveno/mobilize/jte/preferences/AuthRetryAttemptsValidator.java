/*
 * Field validator for the retry-attempts text box of the preferences dialog. It checks the value
 * only while the dialog's enable-retries button is selected, and it keeps the reason for a failure
 * so that getErrorMessage can return it after isValid runs.
 */
package com.talveno.mobilize.jte.preferences;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.Messages;

public class AuthRetryAttemptsValidator implements IFieldValidator<String> {
	private static final Integer MIN_MINS = 1;
	
	protected String errorMessage = null;
	protected PreferencesDialog preferencesDialog = null;

	public AuthRetryAttemptsValidator(PreferencesDialog preferencesDialog) {
		this.preferencesDialog = preferencesDialog;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public String getWarningMessage() {
		return null;
	}

	public boolean isValid(String contents) {
		boolean isValid = true;

		// Start by assuming no error and validation is success
		this.errorMessage = null;
		
		// When retries are disabled, the field is accepted whatever it holds, even when it is
		// empty.
		if(preferencesDialog.enableRetriesButton.getSelection()){
			if (contents == null || contents.length() == 0) {
				this.errorMessage = Messages.getString("PreferencesDialog.error.authRetryAttempts.required");
				isValid = false;
			}
			else if (!AuthRetryIntervalValidator.isInteger(contents)) {
				this.errorMessage = Messages.getString("PreferencesDialog.error.authRetryAttempts.numberOnly");
				isValid = false;
			}
			else if (Integer.valueOf(contents).intValue() < MIN_MINS.intValue()) {
				this.errorMessage = String.format(Messages.getString("PreferencesDialog.error.authRetryAttempts.min"), MIN_MINS);
				isValid = false;
			}
		}
		return isValid;
	}

	public boolean warningExist(String contents) {
		return false;
	}

}
