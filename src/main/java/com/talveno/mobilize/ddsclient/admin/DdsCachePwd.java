/*
 * Builds a cachepwd command for a quoted user and an unquoted password. Replies saying the user is
 * not defined or cannot be resolved become an InvalidUserDataException after the parent's checks
 * run. Confirmation lines are filtered out of the results.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.exception.InvalidUserDataException;
import com.talveno.mobilize.ddsclient.core.message.DdsMessage;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.ArrayList;
import java.util.List;

public class DdsCachePwd extends DdsMessage
{
	private String	ddsCmd;

	public DdsCachePwd(
		String	user,
		String	password)
	{
		// For user "u1" and password "pw" this yields cachepwd "u1" pw; the leading "cachepwd " is
		// what lets DdsAdmin mask it in logs.
		ddsCmd = "cachepwd " + "\"" + user + "\" " + password;
	}

	public String getDdsCmd()
	{
		return ddsCmd;
	}

	@Override
	protected	void checkNegativeDdsResponse(
		String	responseItem,
		long	responseItemId) throws DdsClientException
	{
		super.checkNegativeDdsResponse(
			responseItem,
			responseItemId);

		// The parent's checks run first; then a line starting with "User" and containing either
		// phrase is logged as a warning and rejected.
		if (
			responseItem.startsWith( "User")	&&
			(
				responseItem.indexOf( "is not defined") != -1	||
				responseItem.indexOf( "cannot be resolved") != -1))
		{
			DCLogger.warning(
				getClass(),
				responseItem);

			InvalidUserDataException	ex	= new InvalidUserDataException( responseItem);
			throw	ex;
		}
	}

	@Override
	protected 	List<String> purgeSuccessResponses(
		List<String>	responseItems)
	{
		List<String>	retList	= new ArrayList<String>();

		for ( String response : responseItems )
		{
			// Any line containing the confirmation text is dropped, and all other lines remain as
			// results.
			if ( response.indexOf( "Password cached for user account") == -1 )
				retList.add( response);
		}

		return	retList;
	}
}
