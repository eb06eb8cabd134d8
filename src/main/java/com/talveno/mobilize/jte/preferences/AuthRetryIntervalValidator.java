/*
 * Validates the retry-interval field, in minutes, while the preferences dialog's enable-retries
 * button is selected. The text must be present, must parse as an int, and must fall between 5 and
 * 1440 inclusive. The failure message stays in errorMessage until the next isValid call resets it.
 */
package com.talveno.mobilize.jte.preferences;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.Messages;

public class AuthRetryIntervalValidator implements IFieldValidator<String> {
	private static final Integer MIN_MINS = 5;
	/**
	 * 24 * 60 = 1440, one day in minutes.
	 */
	private static final Integer MAX_MINS = 24 * 60;
	
	protected String errorMessage = null;
	protected PreferencesDialog preferencesDialog = null;

	public AuthRetryIntervalValidator(PreferencesDialog preferencesDialog) {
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
		
		if(preferencesDialog.enableRetriesButton.getSelection()){
			if (contents == null || contents.length() == 0) {
				this.errorMessage = Messages.getString("PreferencesDialog.error.authRetryInterval.required");
				isValid = false;
			}
			else if (!isInteger(contents)) {
				this.errorMessage = Messages.getString("PreferencesDialog.error.authRetryInterval.numberOnly");
				isValid = false;
			}
			else if (Integer.valueOf(contents).intValue() < MIN_MINS.intValue()) {
				this.errorMessage = String.format(Messages.getString("PreferencesDialog.error.authRetryInterval.min"), MIN_MINS);
				isValid = false;
			}
			else if (Integer.valueOf(contents).intValue() > MAX_MINS.intValue()) {
				this.errorMessage = String.format(Messages.getString("PreferencesDialog.error.authRetryInterval.max"), MAX_MINS);
				isValid = false;
			}
		}
		return isValid;
	}

	public boolean warningExist(String contents) {
		return false;
	}

	/**
	 * Reports whether parseInt accepts the text. null, "", "abc", " 5" and "3000000000" (beyond
	 * int range) all return false, while "-7" returns true and then fails the minimum check in
	 * isValid.
	 */
	public static boolean isInteger(String s) {
		try { 
	    	Integer.parseInt(s); 
	    } catch(NumberFormatException e) { 
	    	return false; 
	    }
		
	    return true;
	}	
	
}
