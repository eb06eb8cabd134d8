package com.talveno.mobilize.ddsclient.util;

import com.talveno.mobilize.ddsclient.core.Relay;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the relays of a target host from dds.cfg, from a line such as
 * <code>Relays for host1 are "relay1 port=49221, relay2"</code> (a relay without port= uses
 * 49221). No line for the host gives an empty list.
 */
public class RelayLoader {
	private static final int DEFAULT_PORT = 49221;
	private String targetPcHost;

	public void setTargetPcHost(String targetPcHost) {
		this.targetPcHost = targetPcHost;
	}

	public List<Relay> loadRelays() throws Exception {
		List<Relay> relays = new ArrayList<Relay>();
		String prefix1 = ("Relays for " + targetPcHost + " are ").toLowerCase();
		String prefix2 = ("Relay for " + targetPcHost + " is ").toLowerCase();
		for (String line : DdsConfigLoader.instance().loadDdsCfg()) {
			line = line.trim();
			String lower = line.toLowerCase();
			int start = lower.startsWith(prefix1) ? prefix1.length() : lower.startsWith(prefix2) ? prefix2.length() : -1;
			if (start == -1)
				continue;
			for (String entry : line.substring(start).replaceAll("\"", "").split(",")) {
				String[] parts = entry.trim().split("\\s+");
				if (parts[0].length() == 0)
					continue;
				int port = DEFAULT_PORT;
				if (parts.length > 1 && parts[1].startsWith("port="))
					port = Integer.parseInt(parts[1].substring("port=".length()));
				relays.add(new Relay(parts[0], port));
			}
		}
		DCLogger.debug(getClass(), relays.size() + " relays for " + targetPcHost);
		return relays;
	}
}
