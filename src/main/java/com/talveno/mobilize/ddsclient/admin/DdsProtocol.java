/*
 * Builds addprotocol and delprotocol commands for the HTTP or event protocol server. It filters
 * that server's routine status replies out of the results.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

import java.util.ArrayList;
import java.util.List;

public class DdsProtocol extends DdsMessage
{
	public enum Action { addprotocol, delprotocol };
	public enum Protocol { http, event };

	private String	ddsCmd;

	public DdsProtocol(
		Action	action,
		Protocol	protocol,
		int		portNumber)
	{
		this.ddsCmd	= action.toString() + " " + protocol.toString();

		// The port is used only when adding. For example, addprotocol http 8080 gives "addprotocol
		// http port=8080", while delprotocol event gives "delprotocol event".
		if	(action == Action.addprotocol)
		{
			this.ddsCmd	+= " port=" + portNumber;
		}
	}

    protected List<String>	purgeSuccessResponses(
    	List<String>	responseItems)
	{
    	List<String>	retList	= new ArrayList<String>();

    	for	( String response : responseItems)
    	{
    		// Each line is lower-cased before the prefix tests, so status lines for either
    		// protocol are dropped whatever their case, and all other lines remain.
    		if	(!response.toLowerCase().startsWith("the existing http protocol server using port") &&
    			!response.toLowerCase().startsWith("the http protocol server uses port") &&
    			!response.toLowerCase().startsWith("the http protocol server was successfully started using port") &&
    			!response.toLowerCase().startsWith("the http protocol server has been deleted.") &&

    			!response.toLowerCase().startsWith("the existing event protocol server using port") &&
    			!response.toLowerCase().startsWith("the event protocol server uses port") &&
    			!response.toLowerCase().startsWith("the event protocol server was successfully started using port") &&
    			!response.toLowerCase().startsWith("the event protocol server has been deleted."))

            retList.add( response);
    	}

    	return	retList;
	}

	public String getDdsCmd()
	{
		return	this.ddsCmd;
	}
}
