/*
 * Field validator that requires a channel nickname of 1 to 1024 characters and never reports a
 * warning.
 */
package com.talveno.mobilize.jte.validation;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.Messages;

public class ChannelNickNameValidator implements IFieldValidator<String> {
	/**
	 * Set only when isValid fails and never cleared, so after a passing call it still holds the
	 * earlier message.
	 */
	protected String errorMessage = null;
	
	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getWarningMessage() {
		return null;
	}

	@Override 
	public boolean isValid(String contents) {
		boolean isValid = true;
		// Example: an empty or null string fails as required, 1025 characters fails as too long,
		// and 1024 characters passes.
		if(contents==null || contents.length()==0){
			errorMessage=Messages.getString("EditSubscriptionDialog.channelNickNameText.error.required");
			isValid=false;
		}
		else if(contents.length()>1024){
			errorMessage=Messages.getString("EditSubscriptionDialog.channelNickNameText.error.too.long");
			isValid=false;
		}
		
		return isValid;
	}

	@Override
	public boolean warningExist(String contents) {
		return false;
	}

}
