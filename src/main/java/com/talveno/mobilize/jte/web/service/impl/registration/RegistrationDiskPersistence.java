package com.talveno.mobilize.jte.web.service.impl.registration;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.WebMessages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistrationDiskPersistence extends RegistrationPersistenceBase {
  
  protected static final Log logger = LogFactory.getLog(RegistrationDiskPersistence.class);
  
  /**
   * The path on the local machines disk to nthe directory for all xml storage
   */
  public static final String REGISTRATION_XML_ROOT_PATH = WebMessages.getString("registration.xml.root.path");

  /**
   * Method to accept the given registration object and save it to disk.  A unique file name 
   * will be generated
   * 
   * @param registration
   */
  @Override
  public String persistRegistration(Registration registration) throws Exception {
    String filename = this.getUniqueName(registration);
    FileOutputStream fos = null;
    try {
      String parentPath = REGISTRATION_XML_ROOT_PATH;
      File parentDir = new File(parentPath);
      // forceMkdir also creates any missing parent directories. It throws IOException if a plain
      // file already sits at the path, and the catch below logs and rethrows that.
      if (!parentDir.exists() || !parentDir.isDirectory()) {
        FileUtils.forceMkdir(parentDir);
      }
      // The generated name includes the username, so a name with any directory part is rejected.
      // The file must land directly inside the root directory.
      if (!new File(filename).getName().equals(filename)) {
        throw new IOException("Invalid registration file name: " + filename);
      }
      File xmlFile = new File(parentDir, filename);
      fos = new FileOutputStream(xmlFile);
      ByteArrayOutputStream xmlStream = Registration.exportRegistrationToXmlStream(registration);
      fos.write(xmlStream.toByteArray());
    }
    catch (Exception e) {
      logger.error("error exporting Registration object to XML file: " + filename, e);
      throw e;
    } finally {
      // Flush and close failures are swallowed so they never replace an exception already leaving
      // the try block.
      if (fos != null) {
        try {
          fos.flush();
        } catch (Exception e) {
          //ignoring
        }
        try {
          fos.close();
        } catch (Exception e) {
          //ignoring
        }
      }
    }    
    // Only the bare file name is returned, not the full path.
    return filename;
  }

  /**
   * Return a description of this registration persistance implementation
   */
  @Override
  public String getDescription() {
    return "File XML Storage to disk";
  }
  
}
