package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a response message. The result is a DdsCommandSuccess unless a fault element appears, in
 * which case it is a DdsCommandFailure.
 */
public class DdsCommandResponseParser {
  public DdsCommandResponse parseXml(InputStream isXml) throws Exception {
    DCLogger.debug(getClass(), "parsing xml into DdsCommandResponse instance...");

    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    // do not resolve external entities
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = null;

    // create parser
    parser = parserFactory.newSAXParser();

    // create XML handler
    DdsJobCommandXmlHandler handler = new DdsJobCommandXmlHandler();

    // parse
    parser.parse(isXml, handler);

    // get response
    DdsCommandResponse res = handler.getResponse();
    DCLogger.debug(getClass(), "parsed xml into " + res.getClass().getSimpleName() );

    return (res);
  }

  // *************************************************************
  // indicator of text owner
  // *************************************************************
  private enum TextOwner {
    /**
     * Set by name and value elements. Text in any other element goes to the last owner set.
     */
    PropName,
    PropValue
  }

  // *************************************************************
  // XML handler for parsing incoming XML once it is received
  // *************************************************************
  private class DdsJobCommandXmlHandler extends DefaultHandler {

    // *************************************************************
    // other storage
    // *************************************************************
    private DdsCommandResponse response = new DdsCommandSuccess();
    private String text;
    private TextOwner textOwner;
    private String curPropName;
    private String[] cmdTargets;
    private String mbFrom;
    private String mbTo;
    private String mbType;

    /**
     * Returns a success response with no props when the message has no fault and no values.
     */
    public DdsCommandResponse getResponse() {
      return( this.response );
    }

    // *************************************************************
    // characters
    // *************************************************************
    public void characters(char[] ch, int start, int length) {
      // Each name text replaces curPropName, and each value is stored under the latest name, so a
      // repeated name overwrites the earlier value.
      this.text = ((this.text == null) ? "" : this.text) + new String(ch, start, length);

      // if no text, no problem, just ignore
      if( (this.text == null ) || (this.text.trim().length() == 0) ) {
        return;
      }

      // determine what to do based on type of owner of text, i.e. whether we are parsing
      // names of property attrs, or values of property atts
      if( this.textOwner == TextOwner.PropName ) {
        // text contains name of incoming property
        this.curPropName = this.text;
      } else if( this.textOwner == TextOwner.PropValue ) {
        // hopefully if here then we are processing a param value, need to add to correct prop set
        this.response.props.put(this.curPropName, this.text);
        DCLogger.debug(this.getClass(), "added propName:PropValue: " + this.curPropName + ":" + this.text );
      }
    }

    // *************************************************************
    // startElement
    // *************************************************************
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      this.text = null;
      // A fault element replaces the response and discards props stored before it, so only props
      // after the fault reach the failure.
      if (qName.equalsIgnoreCase("fault") ) {
        // so we set up failed command for failure responses
        this.response = new DdsCommandFailure();
      } else if (qName.equalsIgnoreCase("name")) {
        // so we are looking for property name in the char data
        this.textOwner = TextOwner.PropName;
      } else if (qName.equalsIgnoreCase("value")) {
        // so we are looking for property value in the char data
        this.textOwner = TextOwner.PropValue;
      } else if ( (qName.equalsIgnoreCase("message") ) && (attributes != null) ) {
        // get props from attributes
        this.mbFrom = attributes.getValue("from");
        this.mbTo = attributes.getValue("to");
        this.mbType = attributes.getValue("type");
      }
    }

    // *************************************************************
    // endElement
    // *************************************************************
    public void endElement(String uri, String localName, String qName) {
      this.text = null;
      // Sender, receiver and type come from the message attributes and are applied when the
      // message closes.
      if (qName.equalsIgnoreCase("message")) {
        // end of message, resolve sender and receiver
        this.response.resolveSenderAndReciever(this.mbFrom, this.mbTo, this.mbType,false);
      }
    }

    // *************************************************************
    // error
    // *************************************************************
    public void error(SAXParseException e)  {
      // Problems are only printed, so warnings and non-fatal errors do not stop the parse.
      System.out.println ("error: ");
      e.printStackTrace();
    }

    // *************************************************************
    // fatalError
    // *************************************************************
    public void fatalError(SAXParseException e) {
      System.out.println ("fatal error: ");
      e.printStackTrace();
    }

    // *************************************************************
    // warning
    // *************************************************************
    public void warning(SAXParseException e) {
      System.out.println ("warning: ");
      e.printStackTrace();
    }
  }
}
