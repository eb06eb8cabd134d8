/*
 * Builds the text command that asks the agent for one property and reduces each response item to
 * that property's value. The constructor fixes the property. getDdsCmd turns it into the command
 * word, and filter is then applied once per response item. filter uses the static prefix table,
 * keyed by the same property, to recognise the label the agent prints before a value and to strip
 * it. Items that carry no value come back as null.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.core.message.DdsMessage;

import java.util.HashMap;
import java.util.Map;

public class DdsQuery extends DdsMessage {

	/**
	 * getDdsCmd writes each constant's name into the command unchanged, so renaming a constant,
	 * including the mixed-case ITC_AUTHentication, changes the text sent to the agent.
	 */
	public static enum AgentProperty {
		accesslevel, administrators, appconfig, authmode, build, ca, caurl, crlurl, db_port, defdirectory,
		defpath, defuser, encryptmode, grants, installdirectory, ipinterface, ITC_AUTHentication,
		logdirectory, logretention, pc_ports, protocol, relays, securitydirectory, service_param,
		tunnels, trace, trace_components, udp_destination_port_range, udp_origin_port_range, upgrade, version,
		active, status, trusted_cas, defudpmtu, relay_mode, replication_targets
	}

	/**
	 * Maps each property to the label that starts its value line in a response, and is filled once
	 * in the static block below. Exactly three properties have no entry: active, status and
	 * trusted_cas. For those, get returns null and filter falls through to its second branch.
	 */
	protected static Map<AgentProperty, String> ddsResponsePrefixs;
	
	static {
		ddsResponsePrefixs = new HashMap<AgentProperty, String>();
		ddsResponsePrefixs.put(AgentProperty.accesslevel, "Access level:");
		ddsResponsePrefixs.put(AgentProperty.administrators, "Administrators:");
		ddsResponsePrefixs.put(AgentProperty.appconfig, "Applications configuration file:");
		ddsResponsePrefixs.put(AgentProperty.authmode, "Default authentication mode:");
		ddsResponsePrefixs.put(AgentProperty.build, "Process controller build number:");
		ddsResponsePrefixs.put(AgentProperty.ca, "Certificate authority:");
		ddsResponsePrefixs.put(AgentProperty.db_port, "Database server port:");
		ddsResponsePrefixs.put(AgentProperty.defdirectory, "Default directory:");
		ddsResponsePrefixs.put(AgentProperty.defpath, "Default path:");
		ddsResponsePrefixs.put(AgentProperty.defuser, "Default user:");
		ddsResponsePrefixs.put(AgentProperty.encryptmode, "Default encryption mode:");
		ddsResponsePrefixs.put(AgentProperty.grants, "Grants:");
		ddsResponsePrefixs.put(AgentProperty.installdirectory, "Install directory:");
		ddsResponsePrefixs.put(AgentProperty.ipinterface, "IP interface:");
		ddsResponsePrefixs.put(AgentProperty.ITC_AUTHentication, "ITC authentication:");
		ddsResponsePrefixs.put(AgentProperty.logdirectory, "Log directory:");
		ddsResponsePrefixs.put(AgentProperty.logretention, "Log file retention:");
		ddsResponsePrefixs.put(AgentProperty.pc_ports, "Process control ports:");
		// startsWith with an empty prefix is true for every string, so each protocol item is
		// returned whole, only trimmed; service_param below behaves the same way.
		ddsResponsePrefixs.put(AgentProperty.protocol, ""); // no prefix
		// This prefix and the "Tunnel" prefix have no colon; filter treats these two properties
		// specially instead of cutting at the prefix length.
		ddsResponsePrefixs.put(AgentProperty.relays, "Relays for");
		ddsResponsePrefixs.put(AgentProperty.securitydirectory, "Security directory:");
		ddsResponsePrefixs.put(AgentProperty.tunnels, "Tunnel");
		ddsResponsePrefixs.put(AgentProperty.trace, "Process controller trace state:");
		ddsResponsePrefixs.put(AgentProperty.trace_components, "Components to trace:");
		ddsResponsePrefixs.put(AgentProperty.udp_destination_port_range, "Destination UDP port range:");
		ddsResponsePrefixs.put(AgentProperty.udp_origin_port_range, "Origin UDP port range:");
		ddsResponsePrefixs.put(AgentProperty.upgrade, "Upgrade directory:");
		ddsResponsePrefixs.put(AgentProperty.version, "Process controller version:");
		ddsResponsePrefixs.put(AgentProperty.defudpmtu, "Default UDP message size:");
		
		ddsResponsePrefixs.put(AgentProperty.service_param, ""); // no prefix
		ddsResponsePrefixs.put(AgentProperty.caurl, "Certificate authority URL:");
		ddsResponsePrefixs.put(AgentProperty.crlurl, "Certificate revocation list URL:");
		
		ddsResponsePrefixs.put(AgentProperty.relay_mode, "Relay mode:");
		ddsResponsePrefixs.put(AgentProperty.replication_targets, "Replication targets:");
	}
	
	private AgentProperty agentProperty; 
	
	/**
	 * getDdsCmd calls toString on the stored property, so queryType must be non-null.
	 */
	public DdsQuery(AgentProperty queryType) {
		this.agentProperty = queryType;
	}
	
	/**
	 * For example, build gives "query build", status gives just "status", and active is sent with
	 * display instead of query.
	 */
	public String getDdsCmd() {
		String ddsCmd = null;
		if (this.agentProperty == AgentProperty.active) {
			ddsCmd = "display  " + this.agentProperty.toString();
		} else if (this.agentProperty == AgentProperty.status) {
			ddsCmd = this.agentProperty.toString();
		} else {
			ddsCmd = "query " + this.agentProperty.toString();	
		}
		return ddsCmd;
	}
	
	/*
	 * Return Values:
	 * non-null - if the ddsResponseItem contains a configuration value.
	 * null - if ddsResponseItem doesn't contains a configuration value
	 */
	protected String filter(String ddsResponseItem, long ddsResponseItemId) {
		String itemToBePassedToUser = null;
		
		// The lookup uses this instance's property, so one DdsQuery only recognises lines for the
		// property it was built with. When there is no prefix, active and status keep an item only
		// when its response id equals one fixed code each, and trusted_cas keeps every item.
		String expectedPrefix = DdsQuery.ddsResponsePrefixs.get(this.agentProperty);

		// A prefix match is checked before the id rules, so a matching line is always taken as a
		// value.
		if (expectedPrefix != null && ddsResponseItem.startsWith(expectedPrefix)) { // return the value without the prefix
			if (this.agentProperty == AgentProperty.relays) {
				itemToBePassedToUser = ddsResponseItem; // don't strip well-known prefix because there is extra info in it
			} else if (this.agentProperty == AgentProperty.tunnels){
				// The value starts after the first colon in the item, for example "Tunnel 1:
				// hostA" gives "hostA" after trimming; with no colon, indexOf returns -1, so the
				// whole item is kept.
				itemToBePassedToUser = ddsResponseItem.substring(ddsResponseItem.indexOf(":") + 1, ddsResponseItem.length());
			} else {
				// Example: for logdirectory, "Log directory: /var/log" loses its 14-character
				// prefix, leaving " /var/log", and the trim below makes it "/var/log".
				itemToBePassedToUser = ddsResponseItem.substring(expectedPrefix.length(), ddsResponseItem.length()); 
			}
		} else if ((this.agentProperty == AgentProperty.active && ddsResponseItemId == 6022)|| 
				(this.agentProperty == AgentProperty.status && ddsResponseItemId == 6139) ||
				 this.agentProperty == AgentProperty.trusted_cas) {
			// The entire item is the desired value
			itemToBePassedToUser = ddsResponseItem; 
		}
		
		// Manage other special cases here when itemToBePassedToUser is not null
		if(itemToBePassedToUser!=null){
			// Trimming runs after the prefix is cut, removing the space that follows the colon.
			// "<undefined>" becomes an empty string rather than null, so an unset property still
			// counts as a value line.
			itemToBePassedToUser = itemToBePassedToUser.trim();
			if(itemToBePassedToUser.equals("<undefined>"))itemToBePassedToUser="";
		}
		
		return itemToBePassedToUser;
	}

	public AgentProperty getAgentProperty() {
		return agentProperty;
	}

	

}
