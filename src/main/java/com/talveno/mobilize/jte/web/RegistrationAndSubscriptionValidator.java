package com.talveno.mobilize.jte.web;

import com.talveno.mobilize.jte.model.Registration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component ("registrationAndSubscriptionValidator")
public class RegistrationAndSubscriptionValidator implements Validator
{
    // Injected by Spring; the setter below allows wiring it by hand.
    @Autowired
    protected RegistrationOnlyValidator registrationOnlyValidator;
    
    public boolean supports(Class<?> clazz)
    {
        // Accepts Registration and any subclass; validate casts on that basis.
        return Registration.class.isAssignableFrom(clazz);
    }

    public void validate(Object command, Errors errors)
    {
        Registration registration = (Registration)command;

        if ( (registration.getChannelId() == null) || (registration.getChannelId() < 0) )
        {
            errors.reject("global.error.channelId");
        }
        else
        {
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "channelName", "channelName.required");
            // The hasText guard gives a blank value only the required error, never a second
            // too-long error.
            if (StringUtils.hasText(registration.getChannelName()) && (registration.getChannelName().length() > 1024) )
            {
                errors.rejectValue("channelName", "channelName.too.long");
            }

            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "providerUrl", "providerUrl.required");        
            if (StringUtils.hasText(registration.getProviderUrl()) && (registration.getProviderUrl().length() > 256) )
            {
                 errors.rejectValue("providerUrl", "providerUrl.too.long");
            }
            else if (StringUtils.hasText(registration.getProviderUrl()) && !(registration.getProviderUrl().matches("^https://.+")) )
            {
               errors.rejectValue("providerUrl", "providerUrl.invalid");
            }

            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "username", "username.required");        
            if (StringUtils.hasText(registration.getUsername()) && (registration.getUsername().length() > 64) )
            {
                errors.rejectValue("username", "username.too.long");
            }

            // Errors from this validator are added to the same Errors object after the
            // subscription checks.
            ValidationUtils.invokeValidator(registrationOnlyValidator, registration, errors);
        }
    }

    public void setRegistrationOnlyValidator(RegistrationOnlyValidator registrationOnlyValidator)
    {
        this.registrationOnlyValidator = registrationOnlyValidator;
    }
}
