/*
 * Finds talveno.ini through the dds.cfg file and serves values parsed from both files through one
 * shared instance. The first getter to run calls loadTalvenoIni, which reads dds.cfg for the ini
 * path, process control port, log directory and security directory. It then parses talveno.ini
 * into a key/value map. A volatile flag, checked twice around a lock, keeps that load to one
 * successful run, after which the fields and map are read without locking. The certificate and
 * OpenSSL directories are derived from DDS_BIN and cached on first request.
 */
package com.talveno.mobilize.ddsclient.util;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that finds talveno.ini through dds.cfg and caches what it reads. Getters load lazily
 * on first use, and the values then stay fixed for the life of the instance.
 */
public class ConfigLoader {
  /**
   * Holds every non-comment line of talveno.ini; for a key that appears twice, the later line wins
   * because put replaces the value.
   */
  private Map<String,String> talvenoIni = new HashMap<String,String>();
  private int pcPort;
  private String logDir;
  private String securityDir;
  private String ddsCertxDir;
  private String opensslDir;

  /**
   * Set only after both files parse, so a failed load leaves it false and the next getter retries;
   * volatile makes the fields written under the lock visible to readers that see true.
   */
  private volatile boolean bTalvenoIniLoaded;
  private String fullPathToDdsCfg;
  
  //mutex for synchronization in loadTalvenoIni
  private Object mutex = new Object();
  
  protected static ConfigLoader instance = new ConfigLoader();
  
  /**
   * When CFGFILEPATH is unset the path stays null and loadDdsCfg reads the property again; when it
   * is set but blank, /etc/dds.cfg is used.
   */
  protected ConfigLoader() {
	  //default
	  this.fullPathToDdsCfg = System.getProperty ("CFGFILEPATH");
    if ((this.fullPathToDdsCfg != null) && this.fullPathToDdsCfg.trim().equals ("")){
		    this.fullPathToDdsCfg = "/etc/dds.cfg";  // default path when CFGFILEPATH is empty
    }
  }
  
  public static ConfigLoader instance() {
    return instance;
  }
  public void setFullPathToDdsCfg(String ddsCfgFullPath){
    this.fullPathToDdsCfg = ddsCfgFullPath;    
  }
  public String getFullPathToDdsCfg(){
    return this.fullPathToDdsCfg;
  }
  
  /**
   * Each getter wraps any load failure in DdsClientException and keeps the original as its cause.
   * It returns null when the key is absent from talveno.ini.
   */
  public String getDDSBinDir() throws DdsClientException {
      try {
          if (!this.bTalvenoIniLoaded) {
            loadTalvenoIni();
          }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException ("Could not load configuration file.");
            ddsEx.initCause (ex);
            throw ddsEx;
        }
    return this.talvenoIni.get("DDS_BIN");    
  }

  public String getSecurityDir() throws DdsClientException {	  
      try {
        if (!this.bTalvenoIniLoaded) {
            loadTalvenoIni();
        }
      } catch (Exception ex) {
        DdsClientException ddsEx = new DdsClientException ("Could not load configuration file.");
        ddsEx.initCause (ex);
        throw ddsEx;
      }
    return this.securityDir;    
  }

  public String getLogDir() throws DdsClientException {	  
      try {
        if (!this.bTalvenoIniLoaded) {
            loadTalvenoIni();
        }
      } catch (Exception ex) {
        DdsClientException ddsEx = new DdsClientException ("Could not load configuration file.");
        ddsEx.initCause (ex);
        throw ddsEx;
      }
    return this.logDir;    
  }
  
  public String getTempDir() throws DdsClientException {
      try {
          if (!this.bTalvenoIniLoaded) {
            loadTalvenoIni();
          }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException ("Could not load configuration file.");
            ddsEx.initCause (ex);
            throw ddsEx;
        }
    
    return this.talvenoIni.get("TEMPDIR");    
  }
  
  /**
   * Not guarded by the ini lock, so two threads may both compute the same value on first use.
   */
  public String getDdsCertxDir() throws DdsClientException {  
      if (this.ddsCertxDir == null) {
        String ddsBinDir = getDDSBinDir();
          // Drops the last length of separator plus "bin" (4 chars on Unix) without checking the
          // suffix, e.g. "/opt/dds/bin" becomes "/opt/dds" + "/3rdparty" and then
          // "/opt/dds/3rdparty/jboss/bin".
          String threePartyDir = ddsBinDir.substring (0, ddsBinDir.length() - (File.separator + "bin").length()) + File.separator + "3rdparty";
          this.ddsCertxDir = threePartyDir + File.separator + "jboss" + File.separator + "bin";
      }
      return this.ddsCertxDir;
  }

  public String getOpensslDir() throws DdsClientException {
    if (this.opensslDir == null) {
      // On Windows OpenSSL is taken from the same jboss/bin directory as the certificate tools;
      // elsewhere it is fixed at /usr/bin and talveno.ini is never read.
      if (OsUtil.isWindows()) {
                this.opensslDir = getDdsCertxDir();
            }
            else {
                this.opensslDir = File.separator + "usr" + File.separator + "bin";
            }
    }
    return this.opensslDir;
  }
  
  public int getPcPort() throws DdsClientException {
      try {
          if (!this.bTalvenoIniLoaded) {
            loadTalvenoIni();
          }
        } catch (Exception ex) {
            DdsClientException ddsEx = new DdsClientException ("Could not load configuration file.");
            ddsEx.initCause (ex);
            throw ddsEx;
        }
    return this.pcPort;    
  }  
  
  /**
   * Unlike the other getters, load failures reach the caller unwrapped.
   */
  public String getSigInitProperty(String propName) throws Exception {
    if (!this.bTalvenoIniLoaded) { loadTalvenoIni(); }
    return this.talvenoIni.get(propName);
  }
  
  public String getPathToDdsCfg(){
    return this.fullPathToDdsCfg;
  }
  
  List<String> loadDdsCfg() throws Exception{
    // Repeats the constructor's fallback for the case where the property was unset at construction
    // or setFullPathToDdsCfg was given null.
    if (this.fullPathToDdsCfg == null){
      this.fullPathToDdsCfg = System.getProperty ("CFGFILEPATH");
      if ((this.fullPathToDdsCfg != null) && this.fullPathToDdsCfg.trim().equals ("")){
        this.fullPathToDdsCfg = "/etc/dds.cfg";  // default path when CFGFILEPATH is empty
      }
    }
    FileInputStream fis = null;
    List<String> ddsCfgLines = null;
    try {
      fis = new FileInputStream (this.fullPathToDdsCfg);
      ddsCfgLines = IoUtil.readLines (fis, true);
    } finally {
      if (fis != null) {
        fis.close();
        fis = null;
      }
    }    
    return ddsCfgLines;    
  }

  public void loadTalvenoIni() throws Exception {      
    if (this.bTalvenoIniLoaded) {
    	return;
    }
    
    // Checked again inside the lock because another thread may have finished the load while this
    // one waited.
    synchronized (mutex) {
      if (this.bTalvenoIniLoaded) {
        return;
      }
      List<String> ddsCfgLines = loadDdsCfg();
      String iniFile = null;
      
      for (String line : ddsCfgLines) {
        final String talvenoIniIndicator = "Applications configuration file is";
        final String pcPortIndicator      = "Process control port is";
        final String logDirIndicator      = "Log directory is";
        final String securityDirIndicator  = "Security directory is";
        line = line.trim();
        if (line.startsWith (talvenoIniIndicator)) {
          iniFile = line.substring (talvenoIniIndicator.length(), line.length());
          iniFile = iniFile.replaceAll ("\"", "").trim();
        } else if (line.startsWith (pcPortIndicator)) {
          String strPcPort = line.substring (pcPortIndicator.length(), line.length());
          strPcPort = strPcPort.replaceAll ("\"", "").trim();
          // A non-numeric port throws NumberFormatException, which the getters wrap in
          // DdsClientException.
          this.pcPort = Integer.parseInt (strPcPort);
        } else if (line.startsWith (logDirIndicator)) {
          this.logDir = line.substring (logDirIndicator.length(), line.length());
          this.logDir = this.logDir.replaceAll ("\"", "").trim();
        } else if (line.startsWith (securityDirIndicator)) {
          this.securityDir = line.substring (securityDirIndicator.length(), line.length());
          this.securityDir = this.securityDir.replaceAll ("\"", "").trim();        
        }
        // Stops scanning once the ini path, a non-zero port and the log directory are found; the
        // security directory is not part of this test, so it is read only if its line comes
        // earlier.
        if ((iniFile != null) && (this.pcPort != 0) && (this.logDir != null)) {
          break;
        }
      }
      // The fallback also covers a dds.cfg line that names the ini file with an empty or
      // quotes-only value.
      if (iniFile == null || iniFile.trim().equals("")){
        iniFile = "/usr/talveno/dds/web/talveno.ini";  // default path to talveno.ini, just in case dds.cfg is missing this setting
      }
      List<String> iniLines = IoUtil.readLines (new FileInputStream (iniFile), true);
      for (String line : iniLines) {
        if (!line.startsWith ("#")){
          // Splits on the first '=' only, so "A = b=c" stores key "A" with value "b=c".
          int index = line.indexOf ("=");
          if (index != -1) {
            String key = line.substring (0, index).trim();
            String value = line.substring (index+1, line.length()).trim();
            this.talvenoIni.put (key, value);
          } else {
            // A non-blank line without '=' is stored untrimmed as a key with an empty value, so it
            // still counts as present.
            if (line.trim().length() != 0){
              this.talvenoIni.put (line, "");
            }
          }
        }
        
      }

      this.bTalvenoIniLoaded = true;
    }

  }    
}
