/*
 * Builds a "set <entity> <value>" command and removes the agent's "Done." acknowledgement from the
 * response lines.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

import java.util.ArrayList;
import java.util.List;

public class DdsSet extends DdsMessage {
	
	private String cmd;
	
	// SpecialValues
	public static final String talvenoAppFile = "talveno.ini";
	public static final String ITCAuthenticateMethod = "itc-auth.pl";
	

	public DdsSet(String entityName, String value) {
		// The entity name is matched ignoring case. For the two UDP range entities the value is
		// trimmed, lowercased and given "size=" unless it already has it or is "off", for example
		// "  20 " becomes "size=20".
		if (entityName.equalsIgnoreCase("udp_origin_port_range")||entityName.equalsIgnoreCase("udp_destination_port_range")){
			value = value.trim().toLowerCase();
			if (!value.startsWith("size=")&&!value.equals("off")){
				value = "size="+value;
			}
		}
		this.cmd = "set " + entityName + " " + value;
	}
	
	protected List<String> purgeSuccessResponses(List<String> responseItems) {
		List<String> retList = new ArrayList<String>();
		for (String response : responseItems) {
			// The comparison ignores case, so "done." is removed as well; every other line stays.
			if (!response.equalsIgnoreCase("Done.")) {
				retList.add(response);
			}
		}		
		return retList;
	} 

	@Override
	public String getDdsCmd() {
		return this.cmd;
	}
}
