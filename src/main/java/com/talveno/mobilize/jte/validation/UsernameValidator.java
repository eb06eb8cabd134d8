/*
 * Validates a username entered for a given provider URL. isValid checks that the name is present
 * and at most 64 characters. It then asks the SubscriptionService for stored subscriptions whose
 * server URL equals providerUrl but whose username differs. Finding any makes the name invalid,
 * and the message reports the first such username. The one-argument constructor takes the service
 * from the ServiceFactoryImpl instance, while the two-argument one lets a caller supply it.
 */
package com.talveno.mobilize.jte.validation;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.utils.Predicate;

import java.util.List;

public class UsernameValidator implements IFieldValidator<String>
{
    /**
     * Set only on failure and never reset, so it keeps the previous failure text after a valid
     * call.
     */
    protected String errorMessage = null;
    protected String providerUrl = null;
    private SubscriptionService subscriptionService = null;

    public UsernameValidator (String providerUrl)
    {
        this(providerUrl, ServiceFactoryImpl.getInstance().getSubscriptionService());
    }

    public UsernameValidator (String providerUrl, SubscriptionService subscriptionService)
    {
        this.providerUrl = providerUrl;
        this.subscriptionService = subscriptionService;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getWarningMessage()
    {
        return null;
    }

    public boolean isValid(final String username)
    {
        boolean isValid = true;

        if (username == null || username.length() == 0)
        {
            errorMessage = Messages.getString("EditSubscriptionDialog.usernameText.error.required");
            isValid = false;
        }
        else if (username.length() > 64)
        {
            errorMessage = Messages.getString("EditSubscriptionDialog.usernameText.error.too.long");
            isValid = false;
        }
        else {
            List<Subscription> subscriptions = subscriptionService.getSubscriptionsByPredicate(new Predicate<Subscription>()
            {
                @Override
                public boolean evaluate (Subscription subscription)
                {
                   // providerUrl is dereferenced here, so it must be non-null whenever the length
                   // checks pass.
                   return (providerUrl.equals(subscription.getMxServerURL()) && !username.equals(subscription.getUsername()));
                }
            });

            if (subscriptions.size() > 0)
            {
                errorMessage = String.format(
                        Messages.getString("EditSubscriptionDialog.usernameText.invalid.for.provider"),
                        subscriptions.get(0).getUsername());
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
