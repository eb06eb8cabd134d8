/*
 * A command whose method name is "cancel", with only the base class's expected properties.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public class DdsCancelJob extends DdsCommand {
  public DdsCancelJob() {
    super("cancel");
  }


}
