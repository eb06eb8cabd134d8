package com.talveno.mobilize.ddsclient.messagebus;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes a command as the methodCall that DdsCommandParser reads: the method name, then one param
 * per map, each a struct of name/value members. The headers go in a struct named "header", the
 * internal props in one named "cmdproperties", and the external props as plain members, with the
 * two targets as the values of a cmdTargets array.
 */
public class DdsCommandSerializer {

	public String serialize(DdsCommand command) {
		return serializeCommand(command);
	}

	public String serializeCommand(DdsCommand command) {
		StringBuilder xml = new StringBuilder("<methodCall><methodName>");
		xml.append(escape(command.getMethodName())).append("</methodName><params>");
		xml.append("<param><value><struct><member><name>header</name><value><struct>");
		appendMembers(xml, command.headers);
		xml.append("</struct></value></member></struct></value></param>");
		xml.append("<param><value><struct><member><name>cmdproperties</name><value><struct>");
		appendMembers(xml, command.internalProps);
		xml.append("</struct></value></member></struct></value></param>");
		xml.append("<param><value><struct>");
		String[] targets = command.getTargets();
		if (targets[0] != null || targets[1] != null) {
			xml.append("<member><name>cmdTargets</name><value><array><data>");
			for (String target : targets) {
				if (target != null) {
					xml.append("<value>").append(escape(target)).append("</value>");
				}
			}
			xml.append("</data></array></value></member>");
		}
		for (Map.Entry<String, String> prop : command.externalProps.entrySet()) {
			if (!prop.getKey().equals("cmdtarget1") && !prop.getKey().equals("cmdtarget2")) {
				appendMember(xml, prop.getKey(), prop.getValue());
			}
		}
		xml.append("</struct></value></param></params></methodCall>");
		return xml.toString();
	}

	static void appendMembers(StringBuilder xml, Map<String, String> props) {
		for (Map.Entry<String, String> prop : props.entrySet()) {
			appendMember(xml, prop.getKey(), prop.getValue());
		}
	}

	/** A null value is left out, since the parsers would read the member without one. */
	static void appendMember(StringBuilder xml, String name, String value) {
		if (value != null) {
			xml.append("<member><name>").append(escape(name)).append("</name><value><string>");
			xml.append(escape(value)).append("</string></value></member>");
		}
	}

	static String escape(String text) {
		return StringEscapeUtils.escapeXml(text);
	}
}
