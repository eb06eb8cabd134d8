/*
 * Builds either a command listing event-service connections or a kill command for one connection
 * id. Each constructor accepts only its matching Action and otherwise logs a warning and throws
 * InvalidUserDataException. getResponseEventClient parses the listing reply into DdsEventClients
 * entries holding the id and the source text.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.exception.InvalidUserDataException;
import com.talveno.mobilize.ddsclient.core.message.DdsMessage;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DdsEventConnControl extends DdsMessage {
	public enum Action {list, disconnect};

	private String	ddsCmd	= null;
	/**
	 * Error text shared by both constructors when the action does not fit the overload.
	 */
	private String	wrongParams	= "DdsMBConnControl constructor called with wrong action parameter";

	public DdsEventConnControl(Action action) throws InvalidUserDataException 	{
		if(action != Action.list) {
			DCLogger.warning(getClass(), wrongParams);
			throw new	InvalidUserDataException( wrongParams);
		}
		ddsCmd	= "display serviceconnections event\n";
	}

	public DdsEventConnControl(Action action, int id) throws InvalidUserDataException {
		if(action != Action.disconnect) {
			DCLogger.warning(getClass(), wrongParams);
			throw new	InvalidUserDataException(wrongParams);
		}
		// For id 42 this gives "kill 42\n"; the newline is already present, so executeCommand adds
		// no second one.
		ddsCmd	= "kill "+id+"\n";
	}
	public List<DdsEventClients> getResponseEventClient() {
		List<DdsEventClients> result = new ArrayList<DdsEventClients>();

		List<String> response = getResponse();
		if(response != null && !response.isEmpty()) {
			String patternStr = "\\((\\d+)\\) Service 'event' connection from (.*)\\.";
			Pattern pattern = Pattern.compile(patternStr);
			for (String resp: response) {
				DCLogger.info(getClass(), "Processing: "+resp);
				Matcher matcher = pattern.matcher(resp);

				// Each match on a line adds an entry, and lines with no match add nothing.
				while(matcher.find()) {
					int n = matcher.groupCount();
					String[] args = new String[n];
					for(int i=0;i<n;i++) {
						args[i] = matcher.group(i+1);
					}
					try {
						result.add(new DdsEventClients(Integer.valueOf(args[0]), args[1]));
					}catch(Exception e) {
						DCLogger.error(getClass(), "Format exception: "+e.getMessage());
					}
				}
			}

		}
		return result;
	}

	public String getDdsCmd() throws DdsClientException {
		return ddsCmd;
	}
}
