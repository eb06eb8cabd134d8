package com.talveno.mobilize.jte.web;

import static org.junit.Assert.assertEquals;

import com.talveno.mobilize.jte.model.Registration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;
import org.springframework.validation.Validator;

public class ValidatorsTest {

	private static Registration person(String firstName, String lastName, String email, String organization) {
		Registration registration = new Registration();
		registration.setFirstName(firstName);
		registration.setLastName(lastName);
		registration.setEmail(email);
		registration.setOrganization(organization);
		return registration;
	}

	private static List<String> codes(Validator validator, Registration registration) {
		Errors errors = new BeanPropertyBindingResult(registration, "registration");
		validator.validate(registration, errors);
		List<String> codes = new ArrayList<String>();
		for (ObjectError error : errors.getAllErrors()) {
			codes.add(error.getCode());
		}
		return codes;
	}

	private static RegistrationAndSubscriptionValidator subscriptionValidator() {
		RegistrationAndSubscriptionValidator validator = new RegistrationAndSubscriptionValidator();
		validator.setRegistrationOnlyValidator(new RegistrationOnlyValidator());
		return validator;
	}

	@Test
	public void registrationOnlyCodes() {
		RegistrationOnlyValidator validator = new RegistrationOnlyValidator();
		assertEquals("[]", codes(validator, person("Al", "Smith", "al@example.com", "Acme")).toString());
		assertEquals("[firstName.required, lastName.required, email.required, organization.required]",
				codes(validator, person(" ", null, "", null)).toString());
		assertEquals("[email.invalidEmailAddress]", codes(validator, person("Al", "Smith", "al@", "Acme")).toString());
		String longName = StringUtils.repeat("x", 1025);
		assertEquals("[firstName.too.long, lastName.too.long, email.too.long, organization.too.long]",
				codes(validator, person(longName, longName, longName.substring(0, 250) + "@x.io", longName)).toString());
	}

	@Test
	public void subscriptionNeedsAChannelBeforeAnythingElse() {
		Registration registration = person(null, null, null, null);
		assertEquals("[global.error.channelId]", codes(subscriptionValidator(), registration).toString());
		registration.setChannelId(-1L);
		assertEquals("[global.error.channelId]", codes(subscriptionValidator(), registration).toString());
	}

	@Test
	public void subscriptionCodes() {
		Registration registration = person("Al", "Smith", "al@example.com", "Acme");
		registration.setChannelId(0L);
		registration.setChannelName("News");
		registration.setProviderUrl("http://provider.test");
		registration.setUsername(StringUtils.repeat("u", 65));
		assertEquals("[providerUrl.invalid, username.too.long]", codes(subscriptionValidator(), registration).toString());
		registration.setProviderUrl("https://" + StringUtils.repeat("p", 249));
		registration.setUsername("al");
		registration.setChannelName(" ");
		assertEquals("[channelName.required, providerUrl.too.long]", codes(subscriptionValidator(), registration).toString());
		registration.setProviderUrl("https://provider.test");
		registration.setChannelName("News");
		registration.setEmail(null);
		assertEquals("[email.required]", codes(subscriptionValidator(), registration).toString());
	}

	@Test
	public void everyCodeHasAText() {
		for (String code : new String[] { "global.error.channelId", "channelName.required", "channelName.too.long",
				"providerUrl.required", "providerUrl.too.long", "providerUrl.invalid", "username.required",
				"username.too.long", "firstName.required", "firstName.too.long", "lastName.required",
				"lastName.too.long", "email.required", "email.too.long", "email.invalidEmailAddress",
				"organization.required", "organization.too.long" }) {
			assertEquals(code, false, WebMessages.getString(code).startsWith("!"));
		}
	}
}
