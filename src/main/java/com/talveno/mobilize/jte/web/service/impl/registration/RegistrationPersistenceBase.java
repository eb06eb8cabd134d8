package com.talveno.mobilize.jte.web.service.impl.registration;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationPersistenceInitializationException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * No-op implementation. persistRegistration returns null, so subclasses override it and reuse
 * getUniqueName for file names.
 */
public class RegistrationPersistenceBase implements RegistrationPersistence {

  protected static final Log logger = LogFactory.getLog(RegistrationPersistenceBase.class);

  public void initialize() throws RegistrationPersistenceInitializationException {
    // since this class essentially doesnt do anything do nothing
    return;
  }
  
  /**
   * Method to accept a registration and persit it in an external storage mechanism
   * 
   * @param registration
   * @return
   * @throws Exception
   */
  public String persistRegistration(Registration registration) throws Exception {
    // do nothing
    return null;
  }
  
  /**
   * Return a description of this registration persistence implementation
   * 
   * @return
   */
  public String getDescription() {
    return "Base XML Storage class, no persistance implemented";
  }
  
  /**
   * Given a registration object, generate a file name for the XML save that should be unique
   * 
   * @param registration
   * @return
   */
  public String getUniqueName(Registration registration) {
    // A new formatter is built on every call because SimpleDateFormat instances are not
    // thread-safe. Resolution is one second, so two saves for the same user and channel in one
    // second get the same name, and the disk implementation overwrites the earlier file.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    String timestamp = simpleDateFormat.format(new Date());
    // Username "a" and channel 7 give "a_7_" + yyyyMMdd-HHmmss + "_orig.xml". A null username or
    // channel becomes the text "null".
    String uniqueName = registration.getUsername() 
        + "_" 
        + String.valueOf(registration.getChannelId())
        + "_"
        + timestamp
        + "_orig.xml";
    return uniqueName;
  }
  
}
