/*
 * Builds a "trace on", "trace ssl" or "trace off" command, and filters the agent's four tracing
 * confirmation messages out of the response lines.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

import java.util.ArrayList;
import java.util.List;

public class DdsTrace extends DdsMessage {
	
	public static enum Mode {
		on, ssl, off
	}
	
	private String cmd;

	public DdsTrace(Mode traceMode) {
		this.cmd = "trace " + traceMode.toString();
		
	}

	@Override
	public String getDdsCmd() {
		return cmd;
	}
	
	protected List<String> purgeSuccessResponses(List<String> responseItems) {
		List<String> retList = new ArrayList<String>();
		
		for (String response : responseItems) {
			// These are exact, case-sensitive matches, so a line that differs in case, spacing or
			// punctuation stays in the returned list.
			if (!response.equals("Tracing has been enabled.") &&
				!response.equals("Tracing has been disabled.") &&
				!response.equals("Tracing is already enabled.") &&
				!response.equals("Tracing is already disabled.")) {
				retList.add(response);
			}
		}
		
		return retList;
	}

}
