/*
 * Exposes a remote method that validates a submitted registration and copies its name, email and
 * organization into the session's registration, creating one when the session has none. The
 * request and session come from the DWR web context of the current call, and Spring injects the
 * validator. Validation failures reach the caller as a BindException, while other failures are
 * logged before being rethrown.
 */
package com.talveno.mobilize.jte.web.service.impl;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.RegistrationOnlyValidator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContextFactory;
import org.directwebremoting.annotations.RemoteMethod;
import org.directwebremoting.annotations.RemoteProxy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindException;
import org.springframework.validation.ValidationUtils;

/**
 * Register a user using a registration data model.
 * 
 * The user data from the MX registration screen is validated and then copied to the registration model
 * in the session.
 * 
 */
@Service
@RemoteProxy(name = "RegistrationService")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class RegistrationDwrServiceImpl {

	/**
	 * Logger for the class
	 */
	private static final Logger logger = Logger.getLogger(RegistrationDwrServiceImpl.class);

	@Autowired
	protected RegistrationOnlyValidator registrationOnlyValidator;

	@RemoteMethod
	public void register(Registration submittedRegistration) throws Exception {

		if (logger.isTraceEnabled()) {
			logger.trace("RegistrationDwrServiceImpl.register");
		}

		try {
			HttpServletRequest request = WebContextFactory.get().getHttpServletRequest();
			HttpSession session = request.getSession();
			Registration sessionRegistration = (Registration)session.getAttribute("registration");
			// Records whether the session lacked a registration, so the new object is stored only
			// in that case; an existing one is updated in place.
			Boolean setNewSessionRegistration = false;
			
			if (sessionRegistration == null) {
				sessionRegistration = new Registration();
				setNewSessionRegistration = true;			
			}
			
			// Errors are bound to the submitted object under the name registration, and nothing is
			// copied to the session if any are found.
			BeanPropertyBindingResult errors = new BeanPropertyBindingResult(submittedRegistration, "registration");

			ValidationUtils.invokeValidator(registrationOnlyValidator, submittedRegistration, errors);

			if (errors.hasErrors()) {
				logger.debug("registration failed validation");
				throw new BindException(errors);
			}
			
			// Only these four fields are copied; any other fields already on the session
			// registration are left unchanged.
			sessionRegistration.setFirstName(submittedRegistration.getFirstName());
			sessionRegistration.setLastName(submittedRegistration.getLastName());
			sessionRegistration.setEmail(submittedRegistration.getEmail());
			sessionRegistration.setOrganization(submittedRegistration.getOrganization());
			
			if (setNewSessionRegistration) {
				session.setAttribute("registration", sessionRegistration);
			}
			
			return;

		} catch (Exception e) {
			// Validation failures are expected, so only other exceptions are logged as errors;
			// every exception is rethrown unchanged.
			if (!(e instanceof BindException)) {
				logger.error("Error validating MX client registration", e);
			}
			throw e;
		}

	}
	

}
