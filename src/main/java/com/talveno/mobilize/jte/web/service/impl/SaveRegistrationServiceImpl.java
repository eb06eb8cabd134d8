/*
 * At bean construction, checks a system property to decide whether this runs in the Amazon
 * environment and, only then, creates and initializes an SQS-backed registration poll. Outside
 * that environment nothing is started and the poll field stays null. Any startup failure is logged
 * and rethrown, which fails bean creation.
 */
package com.talveno.mobilize.jte.web.service.impl;

import com.talveno.mobilize.jte.web.service.SaveRegistrationService;
import com.talveno.mobilize.jte.web.service.impl.registration.RegistrationQueueSQSPoll;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueInitializationException;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Perform Actual Persistence of User Registration Information - Go ask SQS and Persist
 *
 */
@Service("SaveRegistrationService")
public class SaveRegistrationServiceImpl implements SaveRegistrationService{
	
	/**
	 * The system property name and the value that together switch on polling.
	 */
	protected static final String DEFAULTS3PARAM = "PARAM1";
	protected static final String DEFAULTS3VALUE = "S3SAVE";
	protected boolean amazonEnvironment = false;
	protected static final Logger logger = Logger.getLogger(SaveRegistrationServiceImpl.class);
	protected RegistrationQueueSQSPoll registrationPoll;
	
	@Override
	@PostConstruct
	public void initializeService() throws Exception{
		try {
			amazonEnvironment = isAmazonEnvironment();
			if (amazonEnvironment) {
				startRegistrationPolling();
			}

		} catch (Exception exception) {
			logger.error("Failure to Initialize Registration Save Service", exception);
			throw exception;
		}
	}

	/**
	 * The poll is created and then initialized, and it is kept in a field so it stays referenced
	 * after startup.
	 */
	protected void startRegistrationPolling() throws RegistrationQueueInitializationException {
		logger.info("Start Registration Persistence Queue Processing");
		registrationPoll = getRegistrationQueuePoll();
		registrationPoll.initialize();
	}

	/**
	 * Creates the registration queue poll; can be overridden
	 */
	protected RegistrationQueueSQSPoll getRegistrationQueuePoll()
			throws RegistrationQueueInitializationException{
		return new RegistrationQueueSQSPoll();
	}

	protected boolean isAmazonEnvironment() {
		boolean amazon = false;
		String value = System.getProperty(DEFAULTS3PARAM);
		// The match ignores case, so s3save also enables polling, while an unset property leaves
		// polling off.
		if ((value != null) && (value.equalsIgnoreCase(DEFAULTS3VALUE))) {
			amazon = true;
		}
		logger.info("Save Registration Service Amazon Environment Detected - "+amazon);
		return amazon;
	}

}
