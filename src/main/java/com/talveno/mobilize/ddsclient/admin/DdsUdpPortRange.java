package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

public class DdsUdpPortRange extends DdsMessage {
	
	private String ddsCmd;

	public static enum PortType {
		udp_origin_port_range, udp_destination_port_range
	}
	
	/* Port range with range size to set */
	public DdsUdpPortRange(PortType portType, int rangeSize) {
		// Sets only the range size, for example "set udp_origin_port_range size=10". Neither
		// number is range-checked here.
		this.ddsCmd = "set " + portType.toString() + " size=" + rangeSize;
	}
		
	/**
	 * Port range with a range size and a starting port number
	 * 
	 * @param rangeSize
	 *            - Specifies the number of contiguous ports used for a range
	 *            size.
	 * 
	 * @param start
	 *            - specifies the port number where the port range
	 *            starts
	 * 
	 */
	public DdsUdpPortRange(PortType portType, int start, int rangeSize){
		// Produces "set <type> start=<start> size=<rangeSize>", with start placed before size.
		this.ddsCmd = "set " + portType.toString() + " start=" + start + " size=" + rangeSize;
	}
	
	@Override
	public String getDdsCmd() {
			return this.ddsCmd;
	}


}
