/*
 * Checks a password field: it must be present, 6 to 100 characters long, and short enough that its
 * encrypted form fits in 255 characters.
 */
package com.talveno.mobilize.jte.validation;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.util.DDSCrypt;

public class PasswordValidator implements IFieldValidator<String> {

    protected String errorMessage = null;
    /**
     * Fixed at construction and used as encryptWrapper's first argument, so the encrypted-length
     * check uses this name, not one typed later.
     */
    protected String userName = null;

    public PasswordValidator(String userName) {
        this.userName = userName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getWarningMessage() {
        return null;
    }

    @Override
    public boolean isValid(String password) {
        boolean isValid = true;

        // Null and empty both count as missing.
        if (password == null || password.length() == 0) {
            errorMessage = Messages.getString("EditSubscriptionDialog.passwordText.error.required");
            isValid = false;
        }
        else if (password.length() < 6) {
            errorMessage = Messages.getString("EditSubscriptionDialog.passwordText.error.too.short");
            isValid = false;
        }
        else if (password.length() > 100) {
            errorMessage = Messages.getString("EditSubscriptionDialog.passwordText.error.too.long");
            isValid = false;
        }
        else {
            DDSCrypt ddsCrypt = new DDSCrypt();
            String encryptedPassword = ddsCrypt.encryptWrapper(userName, password);
            // Over-long encrypted output reuses the too.long message, so the user sees the same
            // text as for more than 100 characters.
            if (encryptedPassword.length() > 255) {
                errorMessage = Messages.getString("EditSubscriptionDialog.passwordText.error.too.long");
                isValid = false;
            }
        }
        return isValid;
    }

    @Override
    public boolean warningExist(String contents) {
        return false;
    }
}
