/*
 * Builds the addappcfg, delappcfg and getappcfg commands for one application configuration item.
 * It also filters routine replies out of the response, so only unexpected lines count as results.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

import java.util.ArrayList;
import java.util.List;

public class DdsAppCfg extends DdsMessage
{
	public enum Action {addappcfg, delappcfg, getappcfg};
	private String cmd;

	public DdsAppCfg(Action action, String itemName)
	{
		cmd = action.toString() + " " + itemName;
	}

	/**
	 * The value is appended only for addappcfg; for example (getappcfg, "k", "v") yields
	 * "getappcfg k".
	 */
	public DdsAppCfg(Action action, String itemName, String itemValue)
	{
		cmd = action.toString() + " " + itemName;
		if (action == Action.addappcfg)
			cmd += " " + itemValue;
	}

	@Override
	protected void checkNegativeDdsResponse(String responseItem, long responseItemId ) throws DdsClientException
	{
		//
		// No current negative responses to check
		//
	}

	/**
	 * Drops "Done.", item-not-found lines, and the missing-file message for delete and get; for
	 * addappcfg a missing file stays in the results.
	 */
	@Override
	protected List<String> purgeSuccessResponses(List<String> responseItems)
	{
		List<String>	retList	= new ArrayList<String>();

		for ( String response : responseItems )
		{
			boolean	addResponse	= true;

			if ( addResponse && response.equalsIgnoreCase( "Done.") )
				addResponse	= false;

			if ( addResponse && response.indexOf( "not found in the Application Configuration file.") != -1 )
				addResponse	= false;

			//
			// A missing application configuration file is not an error for delete and get
			//
			if (
				addResponse &&
				response.indexOf( "Unable to open the application configuration file") == 0 &&
				cmd.startsWith( Action.delappcfg.toString() ) )	{
					addResponse	= false;
			}
			// Matches on the command prefix set by the constructor, so this exemption applies only
			// to getappcfg.
			if (
				addResponse &&
				response.indexOf( "Unable to open the application configuration file") == 0 &&
				cmd.startsWith( Action.getappcfg.toString() ) )	{
					addResponse	= false;
			}
			if ( addResponse )
				retList.add( response);
		}

		return retList;
	}

	@Override
	public String	getDdsCmd()
	{
		return cmd;
	}
}
