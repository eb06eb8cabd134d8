/*
 * Checks the proxy username only when both manual proxy and proxy authentication are selected in
 * the dialog. The name must be non-empty and no longer than 256 characters.
 */
package com.talveno.mobilize.jte.preferences;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;

public class ProxyUsernameValidator implements IFieldValidator<String> {
	private static final int MAX_USERNAME_LENGTH = 256;
	
	protected String errorMessage = null;
	protected PreferencesDialog preferencesDialog = null;

	public ProxyUsernameValidator(PreferencesDialog preferencesDialog) {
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
		
		// If either button is cleared, the field is accepted as it is, so an empty username passes
		// when proxy authentication is off.
		if(preferencesDialog.manualProxyButton.getSelection() && preferencesDialog.proxyAuthenticationRequiredButton.getSelection() ){
			// verify username exists and is sane
			if (contents == null || contents.length() == 0) {
				this.errorMessage = "Username must not be empty";
				isValid = false;
			} else if (contents.length() > MAX_USERNAME_LENGTH) {
				this.errorMessage = "Username is too long";
				isValid = false;
			}
		}
		return isValid;
	}

	public boolean warningExist(String contents) {
		return false;
	}

}
