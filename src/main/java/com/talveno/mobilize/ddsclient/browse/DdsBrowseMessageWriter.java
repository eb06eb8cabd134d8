/*
 * Writing side over a DdsBrowseStream: it passes a command string, such as the one from
 * getDdsCommand, on to the stream.
 */
package com.talveno.mobilize.ddsclient.browse;

public class DdsBrowseMessageWriter
{
	private DdsBrowseStream ddsBrowseStream;

	public DdsBrowseMessageWriter(DdsBrowseStream ddsBrowseStream)
	{
		this.ddsBrowseStream = ddsBrowseStream;
	}

    public void writeDdsCmd(String ddsCmd) throws Exception
	{
        ddsBrowseStream.writeDdsCmd(ddsCmd);
	}
}
