/*
 * Builds an addrelay or delrelay command for a target host, and removes the agent's confirmation
 * lines from its response. The relay list is read only when adding.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.Relay;
import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

import java.util.ArrayList;
import java.util.List;

public class DdsRelay extends DdsMessage {
	
	public static enum Action {
		addrelay, delrelay
	}
	
	private String ddsCmd;

	/**
	 * Example: addrelay, "hostA" and one relay r1 on port 5000 give "addrelay hostA r1 port=5000";
	 * for delrelay the list is never iterated.
	 */
	public DdsRelay(Action action, String targetHost, List<Relay> relays) {
		StringBuffer sbDdsCmd = new StringBuffer(action.toString() + " " + targetHost);
		
		if (action == Action.addrelay) {
			for (Relay relay : relays) {
				sbDdsCmd.append(" " + relay.getHost() + " port=" + relay.getPort());
			}
		}
		
		this.ddsCmd = sbDdsCmd.toString();
	}
	
	protected List<String> purgeSuccessResponses(List<String> responseItems) {
		List<String> retList = new ArrayList<String>();
		for (String response : responseItems) {
			// A line is dropped when any of the three phrases appears anywhere in it; all other
			// lines are kept in their original order.
			if (response.indexOf("The relay for ") == -1 &&
				response.indexOf("The relays for ") == -1 &&
				response.indexOf("There is no matching relay entry for") == -1) {
				retList.add(response);
			}
		}		
		return retList;
	} 
	
	@Override
	public String getDdsCmd() {
		return this.ddsCmd;
	}



}
