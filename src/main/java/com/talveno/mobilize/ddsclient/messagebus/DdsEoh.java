package com.talveno.mobilize.ddsclient.messagebus;

/**
 * End of history: sent after the history events that answer a history request. It is no event,
 * so handlers get it through processDdsEOH.
 */
public class DdsEoh extends MBMessage {

	public String constructXmlFragment() {
		return "<dds><type>-1</type></dds>";
	}
}
