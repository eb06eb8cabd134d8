package com.talveno.mobilize.jte.web.service.impl.registration;

import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueInitializationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistrationQueueFactory {
  
  /**
   * Same key and value as RegistrationPersistenceFactory, so one PARAM1 setting moves both the
   * queue and the storage to Amazon.
   */
  protected static final String DEFAULTS3PARAM = "PARAM1";
  protected static final String DEFAULTS3VALUE = "S3SAVE";
  
  protected static final Log logger = LogFactory.getLog(RegistrationQueueFactory.class);
  
  protected boolean useAmazon = false;
  
  /**
   * Contructor to initilize this class
   */
  public RegistrationQueueFactory() {
    // The property is read once, at construction.
    useAmazon = useAmazon();
  }
  
  /**
   * Return an appropriate implmentation of RegistrationQueue based on the system contig
   * the result will be RegistrationQueuePostSQS when Amazon is used otherwise LocalDisk
   * queuing will be used
   * 
   * @return
   * @throws RegistrationQueueInitializationException
   */
  public RegistrationQueue getRegistrationQueue() throws RegistrationQueueInitializationException {
    if (useAmazon) {
      RegistrationQueuePostSQS sqsQueue = new RegistrationQueuePostSQS();
      // initialize starts a posting thread, so each call with Amazon enabled creates a new queue
      // instance and a new thread.
      initializeQueueInstance(sqsQueue);
      return sqsQueue;
    }
    // The local disk queue writes on the caller's thread and needs no initialize.
    return new RegistrationQueueLocalDisk();
  }
  
  /**
   * Given a RegistrationQueuePostSQS object, initialization
   * 
   * @param registrationQueuePostSQS
   * @throws RegistrationQueueInitializationException
   */
  protected void initializeQueueInstance(RegistrationQueuePostSQS registrationQueuePostSQS) 
      throws RegistrationQueueInitializationException {
    registrationQueuePostSQS.initialize();
  }
  
  /**
   * Use the already defined property to establish if Amazon storage is used or local disk storage.
   * 
   * @return
   */
  protected boolean useAmazon() {
    boolean s3 = false;
    String value = System.getProperty(RegistrationQueueFactory.DEFAULTS3PARAM);
    // The comparison ignores case. An unset or different value means local disk.
    if (value != null && value.equalsIgnoreCase(RegistrationQueueFactory.DEFAULTS3VALUE)) {
      s3 = true;
    }
    logger.info("Registeration Queue Detected Amazon Environment - " + s3);
    return s3;
  }
  
}
