/*
 * Validates a provider nickname for the rich-client validation toolkit: isValid requires a
 * non-empty value of at most 256 characters and, on failure, stores a localized message that
 * getErrorMessage then returns.
 */
package com.talveno.mobilize.jte.validation;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.Messages;

public class ProviderNickNameValidator implements IFieldValidator<String>
{
    /**
     * Set only when isValid fails and never cleared, so after a later valid call it still holds
     * the last failure text.
     */
    protected String errorMessage = null;

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Warnings are never produced here; this and warningExist always return null and false.
     */
    public String getWarningMessage()
    {
        return null;
    }

    public boolean isValid(String contents)
    {
        boolean isValid = true;

        // Length counts raw characters with no trimming, so a value of three spaces passes.
        if (contents == null || contents.length() == 0)
        {
            errorMessage = Messages.getString("EditSubscriptionDialog.providerNickNameText.error.required");
            isValid = false;
        }
        else if (contents.length() > 256)
        {
            errorMessage = Messages.getString("EditSubscriptionDialog.providerNickNameText.error.too.long");
            isValid = false;
        }
        
        return isValid;
    }

    public boolean warningExist(String value)
    {        
        return false;
    }
}
