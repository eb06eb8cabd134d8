package com.talveno.mobilize.jte.web.service.impl.registration;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueRuntimeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes each registration straight to disk on the calling thread. No in-memory queue or
 * background thread is involved.
 */
public class RegistrationQueueLocalDisk extends RegistrationQueueBase implements RegistrationQueue {
  
  protected static final Log logger = LogFactory.getLog(RegistrationQueueLocalDisk.class);
  
  /**
   * the local disk persistence instance to perform the disk i/o
   */
  protected RegistrationPersistence registrationDiskPersistence = new RegistrationDiskPersistence();
  
  /**
   * Each call builds a new file name, so two registrations for the same user and channel in one
   * second overwrite one another.
   */
  @Override
  /**
   * Queue the given registration for saving in an external storage 
   * @param Registration register
   */
  public void queueRegistration(Registration register) throws RegistrationQueueRuntimeException {
    // all queue activity will essentially be calling persist registration
    if (logger.isDebugEnabled()) {
      logger.debug("Saving registration to disk " + register.toString());
    }
    try {
      // The file name returned by persistRegistration is discarded.
      this.registrationDiskPersistence.persistRegistration(register);
    } catch (Exception exception) {
      logger.error("Error accepting registration data, " +  register.toString(), exception);
      // Only the cause's toString is carried over. The full stack trace goes to the log line
      // above, not into the thrown exception.
      throw new RegistrationQueueRuntimeException("Exception while writing registration data to disk - " 
          + exception.toString());
    }
  }
  
  /**
   * Return a description of this queue implementation
   * 
   * @return
   */
  @Override
  public String getDescription() {
    return "Local Disk Queue Implementation";
  }
  
}
