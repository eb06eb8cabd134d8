/*
 * Extends the base command with two expected properties, a command type and an issuer name, both
 * kept as strings in the external property map. The type is stored as its code and turned back
 * into a DdsBandwidthCommandType on each read. Both values are appended to the base text summary
 * through the toTextProps hook.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class DdsBandwidthCommand extends DdsCommand {
  public DdsBandwidthCommand(String name) {
    super(name);

    // add expected props
    this.propertyNames.add("commandtype");
    // Appended after the base constructor has already seeded jobid, componentid and cmdTargets.
    this.propertyNames.add("issuername");

  }

  // **********************************************************
  // properties
  // **********************************************************
  public void setCommandType( DdsBandwidthCommandType type ) {
    this.externalProps.put("commandtype", String.valueOf(type.getCode() ) );
  }
  public DdsBandwidthCommandType getCommandType() {
    return( DdsBandwidthCommandType.getCommandType( this.externalProps.get("commandtype") ) );
  }

  public void setIssuerName(String userId) {
    this.externalProps.put("issuername", userId);
  }
  public String getIssuerName() {
    return( this.externalProps.get("issuername") );
  }

  /**
   * Called from the base toText. Each entry starts with a comma, giving
   * ",commandtype=<code>,issuername=<name>".
   */
  protected String toTextProps() {
    StringBuilder desc = new StringBuilder();

    // add bandwidth command props
    desc.append("," + "commandtype=" + this.getCommandType().getCode() );
    desc.append("," + "issuername=" + this.getIssuerName() );

    return( desc.toString() );
  }
}
