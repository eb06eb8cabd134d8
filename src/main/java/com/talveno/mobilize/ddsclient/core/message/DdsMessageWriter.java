/*
 * Thin wrapper that forwards a command string to the wrapped DdsStream's writeDdsCmd and passes on
 * any exception it throws.
 */
package com.talveno.mobilize.ddsclient.core.message;

import com.talveno.mobilize.ddsclient.core.DdsStream;

public class DdsMessageWriter {
	private DdsStream ddsStream;
	
	/**
	 * @param ddsStream
	 */
	public DdsMessageWriter(DdsStream ddsStream) {
		this.ddsStream = ddsStream;
	}
	
	public void writeDdsCmd(String ddsCmd) throws Exception {
		ddsStream.writeDdsCmd(ddsCmd);
	}
}
