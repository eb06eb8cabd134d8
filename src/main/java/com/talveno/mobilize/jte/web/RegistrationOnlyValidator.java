/*
 * Spring Validator for the personal part of a Registration. firstName, lastName and organization
 * must be non-blank and at most 1024 characters; email must be non-blank, at most 254 characters
 * and well formed. Each blank field gets a ".required" code and each overlong one a ".too.long"
 * code on the shared Errors object.
 */
package com.talveno.mobilize.jte.web;

import com.talveno.mobilize.jte.model.Registration;

import org.apache.commons.validator.EmailValidator;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component ("registrationOnlyValidator")
public class RegistrationOnlyValidator implements Validator
{
    public boolean supports(Class<?> clazz)
    {
        return Registration.class.isAssignableFrom(clazz);
    }

    public void validate(Object command, Errors errors)
    {
        // The cast relies on supports having accepted the object; any other type throws
        // ClassCastException.
        Registration registration = (Registration)command;

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "firstName", "firstName.required");
        // hasText keeps a blank name from getting a length error on top of firstName.required.
        if (StringUtils.hasText(registration.getFirstName()) && (registration.getFirstName().length() > 1024))
        {
            errors.rejectValue("firstName", "firstName.too.long");
        }

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "lastName", "lastName.required");
        if (StringUtils.hasText(registration.getLastName()) && (registration.getLastName().length() > 1024))
        {
            errors.rejectValue("lastName", "lastName.too.long");
        }

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "email", "email.required");
        // Format is checked only for a non-blank email of at most 254 characters, so an overlong
        // address reports just email.too.long.
        if (StringUtils.hasText(registration.getEmail()) && (registration.getEmail().length() > 254))
        {
            errors.rejectValue("email", "email.too.long");
        }
        else if (StringUtils.hasText(registration.getEmail()))
        {
            // Commons Validator's shared EmailValidator does the syntax check; a failure adds
            // email.invalidEmailAddress.
            EmailValidator validator = EmailValidator.getInstance();

            if (!validator.isValid(registration.getEmail()))
            {
                errors.rejectValue("email", "email.invalidEmailAddress");
            }
        }

        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "organization", "organization.required");        
        if (StringUtils.hasText(registration.getOrganization()) && (registration.getOrganization().length() > 1024))
        {
            errors.rejectValue("organization", "organization.too.long");
        }
    }

}
