package com.talveno.mobilize.ddsclient.messagebus;

/**
 * Bandwidth command "setbandwidth" holding the bandwidth as a string value in externalProps.
 */
public class DdsSetBandwidth extends DdsBandwidthCommand {

	public DdsSetBandwidth() {
		super("setbandwidth");
		propertyNames.add("bandwidth");
	}

	public void setBandwidth(String bandwidth) {
		externalProps.put("bandwidth", bandwidth);
	}

	public String getBandwidth() {
		return externalProps.get("bandwidth");
	}

	protected String toTextProps() {
		return ",bandwidth=" + getBandwidth() + super.toTextProps();
	}
}
