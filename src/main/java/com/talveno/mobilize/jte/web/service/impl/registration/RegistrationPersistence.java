package com.talveno.mobilize.jte.web.service.impl.registration;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationPersistenceInitializationException;

/**
 * Storage target for a registration. RegistrationPersistenceFactory hands out instances, and it
 * calls initialize only on the S3 implementation.
 */
public interface RegistrationPersistence {

  /**
   * Initialize the persistence mechanism 
   * @throws RegistrationPersistenceInitializationException 
   */
  public void initialize() throws RegistrationPersistenceInitializationException;
  
  /**
   * Method to accept a registration and persit it in an external storage mechanism, based on which
   * implementation of this interface is provided
   * 
   * @param registration
   * @return
   * @throws Exception
   */
  public String persistRegistration(Registration registration) throws Exception;
    
  /**
   * Human-readable label, used in log messages.
   */
  public String getDescription();
  
}
