/*
 * Turns raw XMPP packets received from the message bus into XMPPMessage objects. The list form
 * keeps only complete packets and hands each to the single-packet form. That form dispatches on
 * the packet type and, for messages, on markers found in the raw text, to private builders. These
 * parse the text with a DOM parser and fill IQ, presence, DDS, command, command-response or
 * stream-error objects. A packet that fails to parse is logged and skipped, so the returned list
 * can be shorter than the input; no state is kept between calls.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.messagebus.packet.XmppPacket;
import com.talveno.mobilize.ddsclient.util.DCLogLevel;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class RawXmppPacketParser {
	
	public RawXmppPacketParser() {
	}
	
	public List<XMPPMessage> parse(List<XmppPacket> xmppPackets) throws Exception {
		// The returned list keeps input order and holds only packets that were complete and
		// produced a non-null result.
		DCLogger.debug(this.getClass(), "parsing " + xmppPackets.size() + " xmpp packets into XMPPMessage instances"); 
		List<XMPPMessage> msgs = new ArrayList<XMPPMessage>();
		// One-based position of the packet, used only in log lines.
		int count = 1;
		for(XmppPacket xmppPacket : xmppPackets) {
			// Incomplete packets are never parsed; they are only logged.
			if (xmppPacket.hasReachedEnd()) {
				XMPPMessage msg = null;
				try {
					msg = parse(xmppPacket);
				} catch (Exception ex) {
					if (DCLogger.isEnabledFor(DCLogLevel.DEBUG)) {
						DCLogger.warning(this.getClass(), "failed to parse  packet" + count + " into XMPPMessage instance: " + ex.getMessage()); 
					}
				}
				// A null result, from an unrecognized or anonymous packet, is dropped rather than
				// added.
				if (msg != null) {
					msgs.add(msg);
					if (DCLogger.isEnabledFor(DCLogLevel.DEBUG)) {
						DCLogger.debug(this.getClass(), "parsed  packet" + count + " into " + msg.toText());	
					}
				}
			} else {
				if (DCLogger.isEnabledFor(DCLogLevel.DEBUG)) {
					DCLogger.warning(this.getClass(), "could not parse packet" + count);
				}
			}
			count ++;
		}
		
		return msgs;
	}
	
	
	/**
	 * Returns null for unrecognized messages and unknown packet types instead of throwing;
	 * exceptions from the builders propagate to the caller.
	 */
	public XMPPMessage parse(XmppPacket xmppPacket) throws Exception {
		XMPPMessage xmppMsg = null;
		String rawXmppMsg = xmppPacket.getCurrentContent();
		XmppPacket.Type type = xmppPacket.getType();
		if (type == XmppPacket.Type.IQ ) {
			xmppMsg = createMBIQ(rawXmppMsg);
		} else if (type ==  XmppPacket.Type.Presence) {
			xmppMsg = createMBPresence(rawXmppMsg);
		} else if (type == XmppPacket.Type.Message) {
			// The tests run in order, so text holding both a literal '<dds>' and '<methodCall>' is
			// treated as DDS. The escaped end-of-history body is only reached when no literal
			// '<dds>' appears.
			if (rawXmppMsg.indexOf("<dds>") != -1) {//the raw xmpp message is a dds message which is to be wrapped as a mb message
				xmppMsg = createDdsMessage(rawXmppMsg);
			} else if(rawXmppMsg.indexOf("<methodCall>") != -1) {
				xmppMsg = createMethodCallMessage(rawXmppMsg);
			} else if(rawXmppMsg.indexOf("<methodResponse>") != -1) {
				xmppMsg = createMethodResponseMessage(rawXmppMsg);
			} else if(rawXmppMsg.indexOf("<body>&lt;dds&gt;&lt;type&gt;-1&lt;/type&gt;&lt;/dds&gt;</body>") != -1) {
				xmppMsg = new DdsEoh();
			} else {
				DCLogger.warning(this.getClass(), "a un-recognized message packet was recieved from mb " + rawXmppMsg + " and was ignored!");
			}
		} else if (type == XmppPacket.Type.StreamError ){
			xmppMsg = createMBStreamError(rawXmppMsg);
		} else {
			DCLogger.warning(this.getClass(), "am anonymous packet was recieved from mb and was ignored!");
		}
		
		return xmppMsg;
	}
	
	
	/**
	 * create a document builder that never resolves external entities
	 */
	private DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// Every external entity reference resolves to empty input, so parsing never reads a
		// referenced file or URL.
		docBuilder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return docBuilder;
	}
	
	
	private MBIQ createMBIQ(String rawXmppMsg) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(rawXmppMsg.getBytes());
		DocumentBuilder docBuilder = newDocumentBuilder();
		Document doc = docBuilder.parse(is);
		// Expects the stanza element to be the document's first child node.
		Element eleIQ = (Element)doc.getChildNodes().item(0);
		
		String from = eleIQ.getAttribute("from");
		String to = eleIQ.getAttribute("to");
		String type = eleIQ.getAttribute("type");
		MBIQ.Type iqType = MBIQ.Type.Unknown;
		// DOM getAttribute returns an empty string for a missing attribute, so a stanza without a
		// type, or with get, set or result, is treated as Result; only 'error' gives Error.
		if (type !=null && type.equalsIgnoreCase("error")) {
			iqType = MBIQ.Type.Error;
		} else {
			iqType = MBIQ.Type.Result;
		}
		
		MBIQ iq = new MBIQ();
		iq.setSender(from);
		iq.setReciever(to);
		iq.setType(iqType);
		
		if (iqType == MBIQ.Type.Error) {
			NodeList eleErrors = eleIQ.getElementsByTagName("error");
			if(eleErrors != null && eleErrors.getLength() > 0) {
				Element eleError = (Element)eleErrors.item(0);
				iq.setErrorCode(eleError.getAttribute("code"));
				iq.setErrorType(eleError.getAttribute("type"));
				
				// The cause joins the node names of every child of the error element, e.g. an
				// error holding only <item-not-found/> gives 'item-not-found'. Whitespace text
				// between children adds '#text' to the result.
				NodeList errorCauses = eleError.getChildNodes();
				String cause = "";
				for(int i=0; i<errorCauses.getLength(); i++) {
					cause += errorCauses.item(i).getNodeName();
				}
				iq.setErrorCause(cause);
			}
		}
		
		return iq;
	}
	

	private MBPresence createMBPresence(String rawXmppMsg) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(rawXmppMsg.getBytes());
		DocumentBuilder docBuilder = newDocumentBuilder();
		Document doc = docBuilder.parse(is);
		Element elePresence = (Element)doc.getChildNodes().item(0);
				
		String from = elePresence.getAttribute("from");
		String to = elePresence.getAttribute("to");
		String type = elePresence.getAttribute("type");
		MBPresence.Type presenceType = null;
		// Only 'unavailable' maps to dropped; any other or missing type counts as present.
		if (type != null && type.equalsIgnoreCase("unavailable")) {
			presenceType = MBPresence.Type.dropped;	
		} else {//no type attribute means present
			presenceType = MBPresence.Type.present;
		}
		
		MBPresence mbPresence = new MBPresence();
		mbPresence.setType(presenceType);
		// Passing true marks this as a presence message, which makes the messaging type PubSub
		// whatever the type attribute says.
		mbPresence.resolveSenderAndReciever(from, to, type, true);
		
		return mbPresence;
	}
	
	
	private MBMessage createDdsMessage(String rawXmppMsg) throws Exception {
		// Encoded as UTF-8, which an XML parser assumes when the text carries no declaration.
		ByteArrayInputStream is = new ByteArrayInputStream(rawXmppMsg.getBytes("UTF-8"));
		DocumentBuilder docBuilder = newDocumentBuilder();
		Document doc = docBuilder.parse(is);
		Element eleMessage = (Element)doc.getChildNodes().item(0);
		
		String mbFrom = eleMessage.getAttribute("from");
		String mbTo = eleMessage.getAttribute("to");
		String mbType = eleMessage.getAttribute("type");
		MBMessage mbMessage = null;
		
		//get DDS subelement
		Element ddsElement = (Element) eleMessage.getElementsByTagName("dds").item(0);
		
		// The -100 value stays when the type element is missing or blank, which leads to the
		// 'un-recognized' exception below.
		int type = -100;
		String header = null;
		String content = null;
		NodeList ddsChildNodes = ddsElement.getChildNodes();
		int length = ddsChildNodes.getLength();
		for (int i=0; i < length; i++)
		{
			// Only element children of dds are read; whitespace and other nodes between the child
			// tags are skipped.
			if (!(ddsChildNodes.item(i) instanceof Element))
				continue;
			Element ddsChildEle = (Element) ddsChildNodes.item(i);
			String tagName = ddsChildEle.getTagName();
			if (tagName.equalsIgnoreCase("type"))
			{ 
				String strType = ddsChildEle.getTextContent();
				// A non-numeric type throws NumberFormatException, and the whole packet is
				// abandoned.
				if(strType != null && strType.trim().length()!=0)
					type = Integer.parseInt(strType.trim());
			}
			else if (tagName.equalsIgnoreCase("header"))
			{ 
				header  =ddsChildEle.getTextContent();
			}
			else if (tagName.equalsIgnoreCase("content"))
			{ 
				// The type is read in the same loop, so this test only sees 10 when the type
				// element comes before content; otherwise content is read as plain text.
				if (type == 10) {
					// Serializes only the first child node of content, keeping its markup, with
					// the XML declaration left out.
					Transformer xformer = TransformerFactory.newInstance().newTransformer();
			        xformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			        StringWriter sWriter = new StringWriter();
			        Result r = new StreamResult(sWriter);
			        Source s = new DOMSource(ddsChildEle.getFirstChild());
			        xformer.transform(s, r);
			        content = sWriter.getBuffer().toString();
			        // '\r\n' is replaced before '\n' so that each Windows line ending becomes a
			        // single char 255; the other order would leave a stray '\r'. Example:
			        // 'a\r\nb\nc' becomes 'a', 255, 'b', 255, 'c'.
			        content=content.replaceAll("\r\n", String.valueOf((char)255));
			        content=content.replaceAll("\n", String.valueOf((char)255));
				} else {
					// For the other types only the text is kept, and any nested tags are dropped.
					content =ddsChildEle.getTextContent();
				}
			}
		}
		
		// Type 0 gives an event with a header, 1 a command, 10 an event with a header and ddsType
		// '10', and -1 an end-of-history marker.
		if(type == 0)
		{
			mbMessage = new DdsEvent();
			((DdsEvent)mbMessage).setHeader(header);
		}
		else if (type == 1)
		{
			mbMessage = new DdsCommand();
		}
		else if (type == 10)
		{
			mbMessage = new DdsEvent();
			((DdsEvent)mbMessage).setHeader(header);
			((DdsEvent)mbMessage).setDdsType(String.valueOf(type));
		}
		else if(type==-1)
		{
			mbMessage = new DdsEoh();
		}
		else
		{
			// In the list form of parse this is caught, and the packet is skipped.
			throw new Exception("un-recognized dds message type=" + type);
		}
		
		//delay message
		NodeList xElements = eleMessage.getElementsByTagName("x");
		if (xElements != null) {
			int size = xElements.getLength();
			for (int i=0; i< size; i++) {
				Element xElement = (Element)xElements.item(i);
				String xmlnsAtt = xElement.getAttribute("xmlns");
				if (xmlnsAtt != null && xmlnsAtt.equalsIgnoreCase("jabber:x:delay")) {
					mbMessage.setIsDelay(true);
					break;
				}
			}
		}
		
		// End-of-history markers get no sender, receiver or content.
		if(type!=-1){
			mbMessage.resolveSenderAndReciever(mbFrom, mbTo, mbType, false);
			mbMessage.setProps(content);
		}
		
		return mbMessage;
	}
	
	
	private MBMessage createMethodCallMessage(String rawXmppMsg) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(rawXmppMsg.getBytes());
		// The whole raw stanza is handed to the command parser, not just the body.
		DdsCommandParser parser = new DdsCommandParser();
		DdsCommand command = parser.parseXml(is);
		
		return command;
	}
	
	
	private MBMessage createMethodResponseMessage(String rawXmppMsg) throws Exception { 
		ByteArrayInputStream is = new ByteArrayInputStream(rawXmppMsg.getBytes());
		DdsCommandResponseParser parser = new DdsCommandResponseParser();
		DdsCommandResponse response = parser.parseXml(is);
		
		return response;
	}
	
	
	private MBStreamError createMBStreamError(String rawXmppMsg) throws Exception {
		MBStreamError streamError = new MBStreamError();
		
		ByteArrayInputStream is = new ByteArrayInputStream(rawXmppMsg.getBytes());
		DocumentBuilder docBuilder = newDocumentBuilder();
		Document doc = docBuilder.parse(is);
		Element eleStreamError = (Element)doc.getChildNodes().item(0);
		// The cause is built the same way as an IQ error cause, e.g. a stream error holding only
		// <conflict/> gives 'conflict'.
		NodeList errorCauses = eleStreamError.getChildNodes();
		String cause = "";
		for(int i=0; i<errorCauses.getLength(); i++) {
			cause += errorCauses.item(i).getNodeName();
		}
		streamError.setCause(cause);
		
		return streamError;
	}

}
