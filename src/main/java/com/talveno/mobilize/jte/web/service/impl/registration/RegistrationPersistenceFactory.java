package com.talveno.mobilize.jte.web.service.impl.registration;

import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationPersistenceInitializationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistrationPersistenceFactory {
  
  /**
   * The system property PARAM1 selects storage. RegistrationQueueFactory checks the same key and
   * value, so one setting switches both the queue and the storage.
   */
  protected static final String DEFAULTS3PARAM = "PARAM1";
  protected static final String DEFAULTS3VALUE = "S3SAVE";
  
  protected static final Log logger = LogFactory.getLog(RegistrationPersistenceFactory.class);
  
  protected boolean s3Storage = false;
  
  public RegistrationPersistenceFactory() {
    // The property is read once, here. A later change only affects factories constructed
    // afterwards.
    s3Storage = this.useS3Storage();
  }
  
  /**
   * Returns an instance of the registration storage implementation. The implementation returned
   * is based on the global system configuration. If S3 is used then S3 storage will be used
   * otherwise disk storage is used
   * 
   * @return
   * @throws RegistrationPersistenceInitializationException 
   */
  public RegistrationPersistence getRegistrationStorageInstance() throws RegistrationPersistenceInitializationException {
    // Only the S3 instance is initialized. The disk instance is returned without calling
    // initialize.
    if (s3Storage) {
      RegistrationS3Persistence registrationS3Persistence = new RegistrationS3Persistence();
      initializePersistenceInstance(registrationS3Persistence);
      return registrationS3Persistence;
    }
    return new RegistrationDiskPersistence();
  }
  
  /**
   * Given a RegistrationPersistence object, initialization
   * 
   * @param registrationPersistence
   * @throws RegistrationPersistenceInitializationException
   */
  protected void initializePersistenceInstance(RegistrationPersistence registrationPersistence) 
      throws RegistrationPersistenceInitializationException {
    registrationPersistence.initialize();
  }
  
  /**
   * Use the already defined property to establish if S3 storage is used or locadisk storage.
   * 
   * @return
   */
  protected boolean useS3Storage() {
    boolean s3 = false;
    String value = System.getProperty(RegistrationPersistenceFactory.DEFAULTS3PARAM);
    // The comparison ignores case, so "s3save" also selects S3. An unset or different value means
    // disk.
    if (value != null && value.equalsIgnoreCase(RegistrationPersistenceFactory.DEFAULTS3VALUE)) {
      s3 = true;
    }
    logger.info("Persistence Detected S3 Environment - " + s3);
    return s3;
  }
  
}
