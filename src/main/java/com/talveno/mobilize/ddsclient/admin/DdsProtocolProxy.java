/*
 * Builds a "set protocolproxy" command. For example, (https, "proxyhost", 3128) yields "set
 * protocolproxy https proxyhost port=3128".
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

public class DdsProtocolProxy extends DdsMessage
{
	public enum Protocol	{ http, https };

	private String	ddsCmd;

	public DdsProtocolProxy(
		Protocol	protocol,
		String		proxyHost,
		int			proxyPort)
	{
		this.ddsCmd	=
			"set protocolproxy " +
			protocol.toString()	+
			" " + proxyHost +
			" port=" + proxyPort;
	}

	public String getDdsCmd()
	{
		return	this.ddsCmd;
	}
}
