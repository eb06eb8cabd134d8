package com.talveno.mobilize.jte.validation;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.Messages;

import java.net.URI;
import java.net.URL;

public class UrlValidator implements IFieldValidator<String>
{
    protected String errorMessage = null;

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getWarningMessage()
    {
        return null;
    }

    public boolean isValid(String contents)
    {
        boolean isValid = true;
        // The example is assembled from three message keys. It is both substituted into the error
        // text and rejected as input, so leaving the placeholder unchanged fails.
        String exampleURL = Messages.getString("EditSubscriptionDialog.urlText.format.example.protocol")
                + Messages.getString("EditSubscriptionDialog.urlText.format.example.serverName")
                + Messages.getString("EditSubscriptionDialog.urlText.format.example.resource");
        String defaultErrorMessage = String.format(
                Messages.getString("EditSubscriptionDialog.urlText.error.invalid"),
                exampleURL);

        // Null becomes empty so it falls into the empty check instead of throwing.
        contents = contents != null ? contents.trim() : "";

        if (contents.length() == 0)
        {
            errorMessage = defaultErrorMessage;
            isValid = false;
        }
        else if (contents.length() > 256)
        {
            errorMessage = Messages.getString("EditSubscriptionDialog.urlText.error.too.long");
            isValid = false;
        }
        else if (!contents.matches("^https://.+"))
        {
            errorMessage = defaultErrorMessage;
            isValid = false;
        }
        else if (contents.trim().equalsIgnoreCase(exampleURL))
        {
            errorMessage = defaultErrorMessage;
            isValid = false;
        }
        else
        {
            try
            {
                new URL(contents);
                new URI(contents);
            }
            catch (Exception e)
            {
                errorMessage = defaultErrorMessage;
                isValid = false;
            }
        }

        return isValid;
    }

    public boolean warningExist(String value)
    {
        return false;
    }
}
