package com.talveno.mobilize.ddsclient.messagebus;

/**
 * Writes a response as the methodResponse that DdsCommandResponseParser reads: a failure as a
 * fault whose struct holds all its props (faultCode and faultString among them), any other
 * response as one param holding a struct of its props.
 */
public class DdsCommandResponseSerializer {
	private final boolean withXmlDeclaration;

	/**
	 * A response sent inside a bus message goes without the XML declaration.
	 */
	public DdsCommandResponseSerializer(boolean withXmlDeclaration) {
		this.withXmlDeclaration = withXmlDeclaration;
	}

	public String serialize(DdsCommandResponse response) {
		StringBuilder xml = new StringBuilder(withXmlDeclaration ? "<?xml version=\"1.0\"?>" : "");
		boolean fault = response instanceof DdsCommandFailure;
		xml.append(fault ? "<methodResponse><fault><value><struct>" : "<methodResponse><params><param><value><struct>");
		DdsCommandSerializer.appendMembers(xml, response.props);
		xml.append(fault ? "</struct></value></fault></methodResponse>" : "</struct></value></param></params></methodResponse>");
		return xml.toString();
	}
}
