/*
 * Checks the proxy port field only while the dialog's manual-proxy button is selected, and
 * requires an int in the TCP port range 1 to 65535.
 */
package com.talveno.mobilize.jte.preferences;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;

public class ProxyPortValidator implements IFieldValidator<String> {
	protected String errorMessage = null;
	protected PreferencesDialog preferencesDialog = null;

	public ProxyPortValidator(PreferencesDialog preferencesDialog) {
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
			try {
				// Unparsable text, including null or empty, lands in the catch block and gets the
				// same range message. For example, "0" and "http" both fail with it.
				int portNumber = Integer.parseInt(contents);
				
				if ( portNumber < 1 || portNumber > 65535 ) {
					this.errorMessage = "Port must be between 1 to 65535";
					isValid = false;
				} else {
					isValid = true;
				}
				
			} catch ( NumberFormatException e ) {
				this.errorMessage = "Port must be between 1 to 65535";
				isValid = false;
			}
		}
		return isValid;
	}

	public boolean warningExist(String contents) {
		return false;
	}

}
