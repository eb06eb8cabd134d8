package com.talveno.mobilize.jte.web.service.impl.registration;

import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueInitializationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the queue name and a no-op initialize for the queue implementations. It does not itself
 * implement RegistrationQueue.
 */
public class RegistrationQueueBase {
  
  protected static final Log logger = LogFactory.getLog(RegistrationQueueBase.class);
  
  /**
   * Empty rather than null means no name was chosen. resolveQueueName treats both alike.
   */
  protected String queueName = "";
  
  /**
   * Initialize the queue mechanism 
   * @throws RegistrationQueueInitializationException 
   */
  public void initialize() throws RegistrationQueueInitializationException{
    // essentially this is a do nothing since the base does not perform any action
    return;
  }
  
  /**
   * Method to set the name of the target queue that is to be used
   * 
   * @param name
   */
  public void setQueueName(String name) {
    // This only takes effect if called before initialize, which resolves the name once.
    this.queueName = name;
  }
  
  /**
   * Method to return the established queue name
   * 
   * @return
   */
  public String getQueueName() {
    return this.queueName;
  }
  
  /**
   * Return a description of this queue implementation
   * 
   * @return
   */
  public String getDescription() {
    return "Base Queue class, no queue functionality implemented";
  }
  
}
