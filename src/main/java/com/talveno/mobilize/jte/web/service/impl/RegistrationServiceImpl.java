/*
 * Hands each registration to a registration queue that comes from a factory once the Spring bean
 * is constructed. initializeService must run before persistRegisteration, because the queue field
 * stays null until then. A queue initialization failure is logged and rethrown, which fails bean
 * creation. Queueing failures are logged and rethrown to the caller.
 */
package com.talveno.mobilize.jte.web.service.impl;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.service.RegistrationService;
import com.talveno.mobilize.jte.web.service.impl.registration.RegistrationQueue;
import com.talveno.mobilize.jte.web.service.impl.registration.RegistrationQueueFactory;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueInitializationException;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Register User - Queue the registration for actual Persistence
 *
 */
@Service("RegistrationService")
public class RegistrationServiceImpl implements RegistrationService{

	protected static final Logger logger = Logger.getLogger(RegistrationServiceImpl.class);
	/**
	 * Set only by initializeService and used by every persistRegisteration call.
	 */
	protected RegistrationQueue queueInstance = null;
	
	@Override
	public void persistRegisteration(Registration registration) throws Exception{

		// The guard avoids building the formatted log line when debug logging is off.
		if (logger.isDebugEnabled()) {
			logRegistration(registration);
		}
		
		try {
			queueInstance.queueRegistration(registration);
		} catch (Exception exception) {
			// Log Error
			logger.error("Failure to post registration data to queue", exception);
			// Rethrow error so callers can handle it
			throw exception;
		}
	}

	@PostConstruct
	public void initializeService() throws Exception {
		try {
			RegistrationQueueFactory factory = getFactory();
			queueInstance = factory.getRegistrationQueue();
			logger.info("Registration Queue Post Instance description - " + queueInstance.getDescription());
		} catch (RegistrationQueueInitializationException exception) {
			logger.error("Failure to Initialize Registration Queue Service", exception);
			throw exception;
		}
	}

	/**
	 * Returns a new factory on each call; a subclass can override it to supply a different
	 * factory.
	 */
	protected RegistrationQueueFactory getFactory() {
		return new RegistrationQueueFactory();
	}
	
	/**
	 * The registration must not be null here, since its getters are called directly.
	 */
	protected void logRegistration(Registration registration) {
		String logData = String.format("username:%s, email:%s, channelName:%s, Org:%s, provider:%s ", registration.getUsername(), registration.getEmail(), registration.getChannelName(), registration.getOrganization(), registration.getProviderUrl());
		logger.debug("Save Registration Data - "+logData);
	}
	
}
