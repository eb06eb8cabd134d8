package com.talveno.mobilize.jte.web.service.impl.registration;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueRuntimeException;

/**
 * Accepts registrations for storage. RegistrationQueueFactory hands out instances and initializes
 * the SQS variant before returning it.
 */
public interface RegistrationQueue {
  
  /**
   * Queue the given registration for saving in an external storage mechanism
   * @param register
   */
  public void queueRegistration(Registration register) throws RegistrationQueueRuntimeException;
  
  /**
   * Return a description of this queue implementation
   * 
   * @return
   */
  public String getDescription();
  
  /**
   * Method to set the name of the target queue that is to be used
   * 
   * @param queueName
   */
  public void setQueueName(String queueName);
  
  /**
   * Method to return the established queue name
   * 
   * @return
   */
  public String getQueueName();
  
}
