package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a command message into a DdsCommand subclass chosen by its methodName text. A SAX handler
 * fills the maps as elements are read.
 */
public class DdsCommandParser {
  public DdsCommand parseXml(InputStream isXml) throws Exception {
    DCLogger.debug(this.getClass(), "parsing xml into DdsCommand instance...");
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    // do not resolve external entities
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = null;

    // create parser
    parser = parserFactory.newSAXParser();

    // create XML handler
    DdsCommandXmlHandler handler = new DdsCommandXmlHandler();
    // The parse runs synchronously, so the handler's command is complete once this returns.
    parser.parse(isXml, handler);

    // get the parsed command from handler
    DdsCommand cmd = handler.getCommand();

    DCLogger.debug(this.getClass(), "parsed xml into " + cmd.getClass().getName() );

    return( cmd );
  }

  // *************************************************************
  // indicator of text owner
  // *************************************************************
  private enum TextOwner {
    /**
     * Set by startElement and kept until the next methodName, name or value element. Text inside
     * any other element is routed to the last owner set.
     */
    MethodName,
    PropName,
    PropValue
  }

  // *************************************************************
  // indicator of properties source
  // *************************************************************
  private enum PropType {
    /**
     * Records which of the command's three maps curProps points at; it is used only in debug
     * output.
     */
    Header,
    Internal,
    External
  }

  // *************************************************************
  // XML handler for parsing incoming XML once it is received
  // *************************************************************
  private class DdsCommandXmlHandler extends DefaultHandler {


    // *************************************************************
    // other storage
    // *************************************************************
    private DdsCommand command;
    private String text;
    private TextOwner textOwner;
    /**
     * Null between params. The first name in a param picks the map, and the end of the param
     * resets it.
     */
    private Map<String, String> curProps;
    private PropType curPropType;
    private String curPropName;
    /**
     * Holds the two values of a cmdTargets param; it is recreated for each cmdTargets name.
     */
    private String[] cmdTargets;
    private String mbFrom;
    private String mbTo;
    private String mbType;
    private final StringBuilder textBuffer = new StringBuilder();

    public DdsCommand getCommand() {
      return( this.command );
    }

    // *************************************************************
    // characters
    // *************************************************************
    public void characters(char[] ch, int start, int length) {
      // SAX may deliver one text node in several calls, so the pieces are collected and handled
      // together at the next element boundary.
      this.textBuffer.append(ch, start, length);
    }

    // handles the text collected since the last element boundary
    private void flushText() {
      this.text = this.textBuffer.toString();
      this.textBuffer.setLength(0);

      // if no text, no problem, just ignore
      if( (this.text == null ) || (this.text.trim().length() == 0) ) {
        return;
      }

      // determine what to do based on type of owner of text, i.e. whether we are parsing method name,
      // names of property attrs, or values of property atts
      if( this.textOwner == TextOwner.MethodName ) {
        // text contains name of the incoming command i.e. command class name

        // log the method name
        DCLogger.debug(this.getClass(), "methodName=" + this.text );

        // now instantiate new command based on name
        if (this.text.equalsIgnoreCase("setbandwidth") ) {
          // do a setbandwidth command
          this.command = new DdsSetBandwidth();
        } else if (this.text.equalsIgnoreCase("setudpthreshold") ) {
          // do a setudpthreshold command
          this.command = new DdsSetUdpThreshold();
        } else if (this.text.equalsIgnoreCase("cancel") ) {
          // do a cancel job command
          this.command = new DdsCancelJob();
        } else {
          // unsupported job command
          DCLogger.error(this.getClass(), "unsupported dds job command: " + this.text );
          // No command is created for an unknown name.
          return;
        }
      } else if( this.textOwner == TextOwner.PropName ) {
        // text contains name of incoming property, if its header or cmdProps, specific props

        // save the name for later
        this.curPropName = this.text;

        // A header or cmdproperties name selects its map. Any other first name in a param selects
        // externalProps. Later names in the same param keep the map already chosen, because
        // curProps is replaced only when null or on these two names.
        if( (this.curPropName != null) &&
            (this.curPropName.equalsIgnoreCase("header") ) ) {
          // processing part of header
          this.curProps = this.command.headers;
          this.curPropType = PropType.Header;
        } else if( (this.curPropName != null) &&
                   (this.curPropName.equalsIgnoreCase("cmdproperties") ) ) {
          // processing job props
          this.curProps = this.command.internalProps;
          this.curPropType = PropType.Internal;
        } else if( this.curProps == null ) {
          // set proper exteral prop set
          this.curProps = this.command.externalProps;
          this.curPropType = PropType.External;
        }
        // This is checked for every name, and each cmdTargets name resets both target slots.
        if( this.curPropName.equalsIgnoreCase("cmdTargets") ) {
          // init storage for targets - assume 2
          this.cmdTargets = new String[2];
        }
      } else if( this.textOwner == TextOwner.PropValue ) {
        // hopefully if here then we are processing a param value, need to add to correct
        if( this.curPropName.equalsIgnoreCase("cmdTargets") ) {
          // handle targets - assume only 2
          if( this.cmdTargets[0] == null ) {
            // storing for 1st time
            this.cmdTargets[0] = this.text;
            // The first value fills slot one and every later value overwrites slot two. For
            // example, values a, b, c give cmdtarget1=a and cmdtarget2=c.
            this.curProps.put("cmdtarget1", this.cmdTargets[0] );
          } else {
            // this is 2nd
            this.cmdTargets[1] = this.text;
            this.curProps.put("cmdtarget2", this.cmdTargets[1] );
            DCLogger.debug(getClass(), "added propName:PropValue(" + this.curPropType + "): " + "cmdtarget1" + ":" +  this.cmdTargets[0] );
            DCLogger.debug(getClass(), "added propName:PropValue(" + this.curPropType + "): " + "cmdtarget2" + ":" +  this.cmdTargets[1] );
          }
        } else {
          // got prop name and prop value, can be safely added
          this.curProps.put(this.curPropName, this.text);
          DCLogger.debug(getClass(), "added propName:PropValue(" + this.curPropType + "): " + this.curPropName + ":" + this.text );
        }
      }
    }

    // *************************************************************
    // startElement
    // *************************************************************
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      flushText();
      // Element names are matched by qName ignoring case, so a prefixed name such as "x:name" does
      // not match.
      if (qName.equalsIgnoreCase("methodName")) {
        // so we are looking for method name in the char data
        this.textOwner = TextOwner.MethodName;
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
      flushText();
      // Ending a param clears the map choice so the next param's first name picks again. Sender,
      // receiver and type come from the message attributes and are applied when the message
      // closes.
      if (qName.equalsIgnoreCase("param")) {
        // end of param, not processing curProps any longer
        this.curProps = null;
      } else if (qName.equalsIgnoreCase("message")) {
        // end of message, resolve sender and receiver
        this.command.resolveSenderAndReciever(this.mbFrom,this.mbTo,this.mbType,false);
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
