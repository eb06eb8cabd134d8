/*
 * Checks the proxy server name only when the manual-proxy button is selected. The name must be
 * non-empty and at most 256 characters long, and its format is not checked.
 */
package com.talveno.mobilize.jte.preferences;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;

public class ProxyServerValidator implements IFieldValidator<String> {
	private static final int MAX_SERVER_NAME_LENGTH = 256;
	
	protected String errorMessage = null;
	protected PreferencesDialog preferencesDialog = null;

	public ProxyServerValidator(PreferencesDialog preferencesDialog) {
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
		
		if(preferencesDialog.manualProxyButton.getSelection()){
			// verify server name exists and is sane
			if (contents == null || contents.length() == 0) {
				this.errorMessage = "Server name must not be empty";
				isValid = false;
			} else if (contents.length() > MAX_SERVER_NAME_LENGTH) {
				this.errorMessage = "Server name is too long";
				isValid = false;
			}
		}
		return isValid;
	}

	public boolean warningExist(String contents) {
		return false;
	}

}
