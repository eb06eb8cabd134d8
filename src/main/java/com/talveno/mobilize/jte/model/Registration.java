package com.talveno.mobilize.jte.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A user's registration for a provider channel, posted to the web app and handed to the desktop
 * client as XML: a "registration" root with one child element per set field.
 */
public class Registration implements Serializable {

	private static final long serialVersionUID = 1L;

	protected static final String ROOT = "registration";

	protected String username = null;
	protected String providerUrl = null;
	protected Long channelId = null;
	protected String channelName = null;
	protected String firstName = null;
	protected String lastName = null;
	protected String email = null;
	protected String organization = null;

	public static ByteArrayOutputStream exportRegistrationToXmlStream(Registration registration) throws IOException {
		Element root = new Element(ROOT);
		add(root, "username", registration.getUsername());
		add(root, "providerUrl", registration.getProviderUrl());
		add(root, "channelId", registration.getChannelId() == null ? null : registration.getChannelId().toString());
		add(root, "channelName", registration.getChannelName());
		add(root, "firstName", registration.getFirstName());
		add(root, "lastName", registration.getLastName());
		add(root, "email", registration.getEmail());
		add(root, "organization", registration.getOrganization());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(new Document(root), out);
		return out;
	}

	public static String exportRegistrationToXmlString(Registration registration) throws IOException {
		return exportRegistrationToXmlStream(registration).toString("UTF-8");
	}

	public static Registration importRegistrationFromXmlString(String xml) throws IOException, JDOMException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = builder.build(new StringReader(xml)).getRootElement();
		if (!ROOT.equals(root.getName())) {
			throw new JDOMException("not a registration: " + root.getName());
		}
		Registration registration = new Registration();
		registration.setUsername(root.getChildText("username"));
		registration.setProviderUrl(root.getChildText("providerUrl"));
		String channelId = root.getChildTextTrim("channelId");
		registration.setChannelId(channelId == null ? null : Long.valueOf(channelId));
		registration.setChannelName(root.getChildText("channelName"));
		registration.setFirstName(root.getChildText("firstName"));
		registration.setLastName(root.getChildText("lastName"));
		registration.setEmail(root.getChildText("email"));
		registration.setOrganization(root.getChildText("organization"));
		return registration;
	}

	protected static void add(Element root, String name, String value) {
		if (value != null) {
			root.addContent(new Element(name).setText(value));
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public Long getChannelId() {
		return channelId;
	}

	public void setChannelId(Long channelId) {
		this.channelId = channelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	@Override
	public String toString() {
		return "Registration[username=" + username + ", providerUrl=" + providerUrl + ", channelId=" + channelId
				+ ", channelName=" + channelName + ", email=" + email + ", organization=" + organization + "]";
	}
}
