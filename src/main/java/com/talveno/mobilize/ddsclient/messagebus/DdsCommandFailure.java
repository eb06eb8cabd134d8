/*
 * Represents a response to a command that failed; DdsCommandResponseParser creates one when it
 * meets a fault element. The fault code and text are read from the inherited props map under
 * faultCode and faultString, and toText appends both to the base summary.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class DdsCommandFailure extends DdsCommandResponse {
  public DdsCommandFailure() {
  }

  public String getFaultCode() {
    return( this.props.get("faultCode") );
  }

  public String getFaultText() {
    return( this.props.get("faultString") );
  }

  public String toText() {
    StringBuffer sMsg = new StringBuffer(super.toText());

    // A missing key prints as "null", because StringBuffer.append writes null that way.
    sMsg.append(" Fault Code -").append(props.get("faultCode")).append(" Fault String -").append(props.get("faultString"));

    return( sMsg.toString() );
  }
}
