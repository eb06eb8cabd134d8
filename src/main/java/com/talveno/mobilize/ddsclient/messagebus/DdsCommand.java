/*
 * Holds a message-bus command: its method name, job identification, authentication data and three
 * string maps (headers, internal and external properties). Most accessors store their values in
 * these maps under fixed lowercase keys rather than in fields. DdsCommandParser picks a subclass
 * from the method name and fills the maps directly. Subclass constructors append their own keys to
 * propertyNames after the base init has run. toText builds a one-line summary that subclasses
 * extend by overriding toTextProps. constructXmlFragment caches its serialized form on first use.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DdsCommand extends MBMessage {
  private static final long serialVersionUID = 1L;
  // **********************************************************
  // User authentication section
  // **********************************************************
  protected String commandAgent = "";
  protected String commandUser = "";
  /**
   * Stays null until set. getCommandSignature turns null into an empty array.
   */
  protected byte[] commandSignature = null;
  protected List<String> certificateChain = null;

  // **********************************************************
  // Following are the job related identification information
  // **********************************************************
  protected String methodName = ""; // Name of the DDS command
  protected String jobName = ""; // Name of the job
  /**
   * Defaults to 0, which toText treats as "no group" and leaves out.
   */
  protected Long jobGroupId = new Long(0); // Group id of the job
  protected String commandTargetProcessKey = ""; // The component that executes the command

  // **********************************************************
  // Instance variables that hold different kinds of key/value
  // pairs associated with the command.
  // **********************************************************
  protected ArrayList<String> propertyNames; // expected property names for this command
  /**
   * Holds managername and cmdsource.
   */
  protected Map<String, String> headers;
  /**
   * Holds cmdpriority and cmdtransid.
   */
  protected Map<String, String> internalProps;
  /**
   * Holds jobid, localjobid, componentid, componenttype, cmdtarget1 and cmdtarget2, plus any keys
   * a subclass sets.
   */
  protected Map<String, String> externalProps;

  // **********************************************************
  // Timeout for the command, in milliseconds
  // **********************************************************
  protected int timeoutInMs;

  /**
   * Null unless set. toText prints it only when it is non-null.
   */
  protected String sessionMappingJobId;

  protected String requestingAgent = "";

  public DdsCommand() {
    init();
  }

  /**
   * The method name is assigned before init, and init does not touch it.
   */
  public DdsCommand(String sMethodName) {
    // save the name
    this.methodName = sMethodName;

    // do the init
    init();
  }

  /**
   * Serializes anew on every call through serializeCommand, unlike constructXmlFragment, which
   * caches its result.
   */
  public String constructCommandXmlFragment() {
    DdsCommandSerializer serializer = new DdsCommandSerializer();
    return( serializer.serializeCommand(this) );
  }

  /**
   * The first result is kept in the inherited xmlFragement field and returned on later calls. Any
   * change made to the command after that first call does not appear in the returned string.
   */
  public String constructXmlFragment() {
    if (xmlFragement != null) {
      return xmlFragement;
    }
    DdsCommandSerializer serializer = new DdsCommandSerializer();
    xmlFragement = serializer.serialize(this);
    return xmlFragement;
  }

  /**
   * Builds the summary by adding only the parts that are set. For example, a DdsCancelJob with
   * jobid "J1" and targets "a" and "b" gives "Command=DdsCancelJob jobid=J1 targets[ a b ]".
   */
  public String toText() {
    // getTargets always returns two slots, so the targets part is never empty. With no targets
    // set, it still adds " targets[ ]".
    String[] targets = this.getTargets();
    StringBuilder debug = new StringBuilder();

    // add the object name
    debug.append("Command=" + this.getClass().getSimpleName() );

    // add job name
    if( (this.jobName != null ) && ( this.jobName.length() > 0 ) ) {
      debug.append(" jobName=" + this.jobName );
    }

    // add jobgroup id
    if( this.jobGroupId > 0 ) {
      debug.append(" jobGroup=" + this.jobGroupId );
    }

    // add job id
    String jobId = this.getJobId();
    if( (jobId != null ) && ( jobId.length() > 0 ) ) {
      debug.append(" jobid=" + jobId );
    }

    // add app name
    String appName = this.getSource();
    if( (appName!=null) && (appName.length() > 0) ) {
      debug.append(" source-Application=" + appName );
    }
    
    // component id
    String componentId = this.getComponentId();
    if( (componentId!=null) && (componentId.length() > 0) ) {
      debug.append(" component-Id=" + componentId );
    }

    // add targets
    String targetString = toTextTargets(targets);
    if( targetString.length() > 0 ) {
      debug.append(" " + targetString );
    }

    if ((commandTargetProcessKey != null) && commandTargetProcessKey.length() > 0 ) {
      debug.append(" commandTargetKey=" + commandTargetProcessKey);
    }

    // add transaction id
    String transId = this.getTransactionId();
      if( (transId!=null) && (transId.length() > 0) ) {
        debug.append(" transaction-Id=" + transId );
      }

    if (timeoutInMs > 0) {
      debug.append(" timeout(ms)=").append(timeoutInMs);
    }
    // add any props defined by subclass
    String propString = toTextProps();
    if (propString.length() > 0) {
      debug.append(propString);
    }

    if (sessionMappingJobId != null) {
      debug.append(" session-Mapping-JobId=" + sessionMappingJobId);
    }
    return( debug.toString() );
  }


  protected String toTextTargets(String[] targets) {
    StringBuilder text = new StringBuilder();
    // Null or empty entries are skipped, but the brackets are still written for any non-empty
    // array.
    if (targets.length > 0) {
      text.append("targets[");
      for (String target : targets) {
        if (target != null && target.length() > 0) {
          text.append(" ").append(target);
        }
      }
      text.append(" ]");
    }
    return text.toString();
  }

  /**
   * Base hook that returns an empty string, so toText adds nothing for plain commands.
   */
  protected String toTextProps() {
    // subclasses add their own props here
    StringBuilder desc = new StringBuilder();

    return( desc.toString() );
  }

  /**
   * Both constructors call this, so every instance gets its own fresh maps and list.
   */
  private void init() {
    this.headers = new HashMap<String, String>();
    this.internalProps = new HashMap<String, String>();
    this.externalProps = new HashMap<String, String>();
    timeoutInMs = 0;

    // initialize list of expected property names
    this.propertyNames = new ArrayList<String>();
    this.propertyNames.add( "jobid" );
    this.propertyNames.add( "componentid" );
    this.propertyNames.add( "cmdTargets" );

  }

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public void setManagerName(String mgrName) {
    this.headers.put("managername", mgrName);
  }

  public String getManagerName() {
    return(this.headers.get("managername"));
  }

  public void setSource(String cmdSource) {
    this.headers.put("cmdsource", cmdSource);
  }

  public String getSource() {
    return (this.headers.get("cmdsource") );
  }

  public void setPriority(String cmdPriority) {
    this.internalProps.put("cmdpriority", cmdPriority);
  }

  public String getPriority() {
    return (this.internalProps.get("cmdpriority") );
  }

  public void setTransactionId(String transId) {
    this.internalProps.put("cmdtransid", transId);
  }

  public String getTransactionId() {
    return (this.internalProps.get("cmdtransid") );
  }

  public void setJobId(String jobId) {
    this.externalProps.put("jobid", jobId);
  }

  public void setLocalJobId(String jobId) {
    this.externalProps.put("localjobid", jobId);
  }

  public String getJobId() {
    return (this.externalProps.get("jobid"));
  }

  /**
   * Falls back from localjobid to jobid, then to the empty string. For example, with only jobid
   * "J1" set it returns "J1"; with neither set it returns "".
   */
  public String getLocalJobId() {
    String localJobId = this.externalProps.get("localjobid");
    // if no localJobId is set, use jobId instead
    if (localJobId == null)     
      localJobId = this.externalProps.get("jobid");
    // need a string for null job ids
    if (localJobId == null) 
      localJobId = "";
    return (localJobId);
  }

  public void setComponentId(String componentId) {
    this.externalProps.put("componentid", componentId);
  }

  public String getComponentId() {
    return (this.externalProps.get("componentid"));
  }

  public void setComponentType(String componentType) {
    this.externalProps.put("componenttype", componentType);
  }

  public String getComponentType() {
    return (this.externalProps.get("componenttype"));
  }

  /**
   * The parser fills these same two keys from the values of a cmdTargets property, the first value
   * to cmdtarget1 and the second to cmdtarget2.
   */
  public void setTargets(String node1, String node2) {
    this.externalProps.put("cmdtarget1", node1);
    this.externalProps.put("cmdtarget2", node2);
  }

  /**
   * Returns a new two-element array on each call. Either entry is null when its target was never
   * set.
   */
  public String[] getTargets() {
    String[] targets = new String[2];

    // get the 2 stored targets out of the map
    targets[0] = this.externalProps.get("cmdtarget1");
    targets[1] = this.externalProps.get("cmdtarget2");

    return (targets);
  }

  public void setTimeout(int timeoutInMs) {
    this.timeoutInMs = timeoutInMs;
  }

  public int getTimeout() {
    return timeoutInMs;
  }

  public void setSessionMappingJobId(String sessionMappingJobId) {
    this.sessionMappingJobId = sessionMappingJobId;
  }

  public String getSessionMappingJobId() {
    return sessionMappingJobId;
  }

  public String getCommandAgent() {
    return commandAgent;
  }

  public void setCommandAgent(String commandAgent) {
    this.commandAgent = commandAgent;
  }

  public String getCommandUser() {
    return commandUser;
  }

  public void setCommandUser(String commandUser) {
    this.commandUser = commandUser;
  }

  /**
   * Replaces null with an empty array, so callers never receive null. The stored array itself is
   * returned.
   */
  public byte[] getCommandSignature() {
    if (commandSignature == null) {
      commandSignature = new byte[0];
    }
    return commandSignature;
  }

  public void setCommandSignature(byte[] commandSignature) {
    this.commandSignature = commandSignature;
  }

  public List<String> getCertificateChain() {
    return certificateChain;
  }

  public void setCertificateChain(List<String> certificateChain) {
    this.certificateChain = certificateChain;
  }

  public List<String> getPropertyNames() {
    return propertyNames;
  }

  public String getJobName() {
    return jobName;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public Long getJobGroupId() {
    return jobGroupId;
  }

  public void setJobGroupId(Long jobGroupId) {
    this.jobGroupId = jobGroupId;
  }

  public String getCommandTargetProcessKey() {
    return commandTargetProcessKey;
  }

  public void setCommandTargetProcessKey(String commandTargetProcessKey) {
    this.commandTargetProcessKey = commandTargetProcessKey;
  }

  /**
   * The base class returns an empty string.
   */
  public String getCommandText() {
    return "";
  }

  public String getRequestingAgent() {
    return requestingAgent;
  }

  public void setRequestingAgent(String requestingAgent) {
    this.requestingAgent = requestingAgent;
  }

}
