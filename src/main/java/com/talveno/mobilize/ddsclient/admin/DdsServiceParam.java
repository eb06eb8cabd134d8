/*
 * Builds "addservice_param event <parameters>" or "delservice_param event"; parameters is appended
 * only when adding, so it is ignored when deleting.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

public class DdsServiceParam extends DdsMessage {
	
	public static enum Action {
		addservice_param, delservice_param
	}
	
	public static enum Service {
		event
	}
	
	private String ddsCmd;
	
	public DdsServiceParam(Action action, Service service, String parameters) {
		ddsCmd = action.toString() + " " + service.toString();
		if (action == Action.addservice_param) {
			ddsCmd = ddsCmd + " " + parameters;
		}
	}

	@Override
	public String getDdsCmd() {
		return this.ddsCmd;
	}

}
