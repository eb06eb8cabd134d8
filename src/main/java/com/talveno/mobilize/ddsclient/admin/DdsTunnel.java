/*
 * Builds an addtunnel or deltunnel command for a tunnel agent, and removes the agent's success and
 * not-found messages from the response lines.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

import java.util.ArrayList;
import java.util.List;

public class DdsTunnel extends DdsMessage {
	public enum Action {
		addtunnel, deltunnel
	}

	private String ddsCmd;

	public DdsTunnel(Action action, String tunnelAgent, int connNumber) {
		// The connection number is appended only for addtunnel, for example "addtunnel agentA 2";
		// deltunnel ignores it.
		if (action == Action.addtunnel)
			this.ddsCmd = action.toString() + " " + tunnelAgent + " " + connNumber;
		else
			this.ddsCmd = action.toString() + " " + tunnelAgent;
	}

	@Override
	public String getDdsCmd() {
		return this.ddsCmd;
	}

	protected List<String> purgeSuccessResponses(List<String> responseItems) {
		List<String> retList = new ArrayList<String>();
		for (String response : responseItems) {
			// Each check runs on the lowercased line, so matching ignores case. Any line ending in
			// "has been deleted." is removed whatever it starts with.
			if (!response.toLowerCase().startsWith("the tunnel to") &&
				!response.toLowerCase().endsWith("has been deleted.") &&
				!response.equalsIgnoreCase("Done.") &&
				 !response.toLowerCase().startsWith("there is no tunnel entry for")) {
				
					retList.add(response);
			}
		}		
		return retList;
	} 
}
