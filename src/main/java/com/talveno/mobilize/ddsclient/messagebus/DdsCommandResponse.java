/*
 * Represents a response message whose values all live in one string map. The response parser fills
 * this map from name/value pairs, starting with a DdsCommandSuccess and switching to a
 * DdsCommandFailure when it sees a fault element. Each getter reads a fixed key and returns null
 * when that key is absent. constructXmlFragment serializes once and then reuses the cached string.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DdsCommandResponse extends MBMessage {
  protected Map<String, String> props = new HashMap<String, String>();
  protected String sessionMappingJobId;

  public String getManagerName() {
    return this.props.get("managername");
  }

  public String getSource() {
    return this.props.get("cmdsource");
  }

  public String getPriority() {
    return this.props.get("cmdpriority");
  }

  public String getTransactionId() {
    return this.props.get("cmdtransid");
  }

  public String getJobId() {
    return this.props.get("jobid");
  }
  
  public String getComponentId() {
	    return this.props.get("componentid");
  }

  /**
   * Once cached, the fragment does not reflect later changes to props.
   */
  public String constructXmlFragment() {
    if (xmlFragement != null) {
      return xmlFragement;
    }
    DdsCommandResponseSerializer serializer = new DdsCommandResponseSerializer(false);
    xmlFragement = serializer.serialize(this);
    return xmlFragement;
  }
  
  public void setSessionMappingJobId(String sessionMappingJobId) {
    this.sessionMappingJobId = sessionMappingJobId;
  }

  public String getSessionMappingJobId() {
    return sessionMappingJobId;
  }

  /**
   * Missing values appear as "null". For example, a success with only jobid "J1" reads
   * "response(mbFrom=...,type=DdsCommandSuccess,jobid=J1,transid=null,...)".
   */
  public String toText() {
    String type = this.getClass().getSimpleName();

    String desc = "response(mbFrom=" + this.getSender() + ",mbTo=" + this.getReciever() + ",type=" + type
                                + ",jobid=" + this.getJobId() + ",transid=" + this.getTransactionId()
                                + ",srcapp=" + this.getSource() + ",componentid=" + this.getComponentId();
    if (sessionMappingJobId != null) {
      desc += ",sessionMappingJobId=" + this.sessionMappingJobId;
    }
    desc += ")";
    return desc;
  }

  /**
   * Writes one key=value line per entry in HashMap iteration order, with the final newline
   * removed. For example, {jobid=J1} gives "jobid=J1", and an empty map gives "".
   */
  public String getPropsAsString() {

    StringBuffer sb = new StringBuffer();

    Set<String> keys = this.props.keySet();
    for (String key : keys) {
      sb.append(key + "=" + this.props.get(key) + "\n");
    }

    //Delete the last new line character
    if (sb.length() != 0) {
      sb.deleteCharAt(sb.length() -1 );
    }

    return sb.toString();

  }

}
