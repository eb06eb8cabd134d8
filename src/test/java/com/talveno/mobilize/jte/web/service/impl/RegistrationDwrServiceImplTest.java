package com.talveno.mobilize.jte.web.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.RegistrationOnlyValidator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.directwebremoting.WebContextFactory;
import org.directwebremoting.impl.DefaultContainer;
import org.directwebremoting.impl.DefaultWebContextBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.validation.BindException;

/** register() inside a DWR web context of a mock request, as the DWR servlet calls it. */
public class RegistrationDwrServiceImplTest {

	private final DefaultWebContextBuilder builder = new DefaultWebContextBuilder();
	private final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/dwr/call/plaincall/RegistrationService.register.dwr");
	private final RegistrationDwrServiceImpl service = new RegistrationDwrServiceImpl();

	@Before
	public void setUp() {
		DefaultContainer container = new DefaultContainer();
		MockServletContext servletContext = new MockServletContext();
		container.addBean(ServletContext.class, servletContext);
		container.addBean(ServletConfig.class, new MockServletConfig(servletContext));
		container.addBean(WebContextFactory.WebContextBuilder.class, builder);
		container.setupFinished();
		WebContextFactory.attach(container);
		builder.engageThread(container, request, new MockHttpServletResponse());
		service.registrationOnlyValidator = new RegistrationOnlyValidator();
	}

	@After
	public void tearDown() {
		builder.disengageThread();
	}

	private static Registration person(String firstName, String email) {
		Registration registration = new Registration();
		registration.setFirstName(firstName);
		registration.setLastName("Smith");
		registration.setEmail(email);
		registration.setOrganization("Acme");
		return registration;
	}

	@Test
	public void blankFirstNameAndBadEmailAreFieldErrors() throws Exception {
		try {
			service.register(person("", "not-an-email"));
			fail("no BindException");
		} catch (BindException e) {
			assertEquals("firstName.required", e.getFieldError("firstName").getCode());
			assertEquals("email.invalidEmailAddress", e.getFieldError("email").getCode());
			assertEquals(2, e.getErrorCount());
		}
		assertEquals(null, request.getSession().getAttribute("registration"));
	}

	@Test
	public void goodFieldsGoIntoTheSessionRegistrationKeepingItsOthers() throws Exception {
		Registration posted = new Registration();
		posted.setUsername("alice");
		posted.setChannelId(7L);
		request.getSession().setAttribute("registration", posted);

		service.register(person("Alice", "alice@example.com"));

		Registration stored = (Registration) request.getSession().getAttribute("registration");
		assertSame(posted, stored);
		assertEquals("Alice", stored.getFirstName());
		assertEquals("alice@example.com", stored.getEmail());
		assertEquals("Acme", stored.getOrganization());
		assertEquals("alice", stored.getUsername());
	}
}
