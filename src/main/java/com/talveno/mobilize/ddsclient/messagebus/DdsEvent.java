package com.talveno.mobilize.ddsclient.messagebus;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * An event on the bus: a dds element of type 0 (or the ddsType given, e.g. 10) with a header and
 * the content set by setProps. Content of type 10 is markup, with char 255 for each line end.
 */
public class DdsEvent extends MBMessage {
	private String header;
	private String ddsType;

	public void setHeader(String header) {
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

	public void setDdsType(String ddsType) {
		this.ddsType = ddsType;
	}

	public String getDdsType() {
		return ddsType;
	}

	/**
	 * Every child of dds is an element with no whitespace between them, as RawXmppPacketParser
	 * expects.
	 */
	public String constructXmlFragment() {
		String type = ddsType != null ? ddsType : "0";
		String body = content == null ? "" : content;
		if (type.equals("10")) {
			body = body.replace((char) 255, '\n');
		} else {
			body = StringEscapeUtils.escapeXml(body);
		}
		return "<dds><type>" + type + "</type><header>" + StringEscapeUtils.escapeXml(header == null ? "" : header)
				+ "</header><content>" + body + "</content></dds>";
	}
}
