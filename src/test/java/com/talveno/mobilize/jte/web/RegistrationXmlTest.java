package com.talveno.mobilize.jte.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talveno.mobilize.jte.model.Registration;

import org.jdom.JDOMException;
import org.junit.Test;

public class RegistrationXmlTest {

	@Test
	public void xmlRoundTripKeepsEveryFieldAndUnsetOnes() throws Exception {
		Registration registration = new Registration();
		registration.setUsername("alice");
		registration.setProviderUrl("https://provider.test/mx");
		registration.setChannelId(7L);
		registration.setChannelName("News & <Sports>");
		registration.setFirstName("Alice");
		registration.setEmail("alice@example.com");

		Registration read = Registration.importRegistrationFromXmlString(Registration.exportRegistrationToXmlString(registration));

		assertEquals(registration.toString(), read.toString());
		assertEquals(Long.valueOf(7), read.getChannelId());
		assertEquals("News & <Sports>", read.getChannelName());
		assertEquals("Alice", read.getFirstName());
		assertNull(read.getLastName());
		assertNull(read.getOrganization());
	}

	@Test(expected = JDOMException.class)
	public void otherXmlIsNoRegistration() throws Exception {
		Registration.importRegistrationFromXmlString("<subscription><username>a</username></subscription>");
	}
}
