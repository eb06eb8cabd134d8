/*
 * Runs administrative commands over the connection inherited from DdsClient and hands each reply
 * back to the message that produced it. sendDdsMessages loops over messages and calls
 * sendDdsMessage, which takes the message's command text and passes it to executeDdsMessage. On
 * first use, when port is null, executeDdsMessage connects, builds the reader and writer, and
 * switches the session to admin mode. After that, executeCommand writes one line and reads the
 * whole reply. Any DdsClientException during session setup or a command closes the connection
 * before it is rethrown. Logged commands go through maskSecrets so cachepwd passwords stay out of
 * the logs.
 */
package com.talveno.mobilize.ddsclient.admin;

import com.talveno.mobilize.ddsclient.connection.ConnectionException;
import com.talveno.mobilize.ddsclient.core.DdsClient;
import com.talveno.mobilize.ddsclient.core.DdsConnectionInfo;
import com.talveno.mobilize.ddsclient.core.DdsStream;
import com.talveno.mobilize.ddsclient.core.exception.DdsAuthorizationException;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.message.DdsMessage;
import com.talveno.mobilize.ddsclient.core.message.DdsMessageReader;
import com.talveno.mobilize.ddsclient.core.message.DdsMessageWriter;
import com.talveno.mobilize.ddsclient.core.message.DdsResponse;
import com.talveno.mobilize.ddsclient.core.messagehandler.DDSAdminAuthorizationMessageHandler;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

public class DdsAdmin extends DdsClient {
    /**
     * The reader and writer are created only by setUpStreams during lazy connection setup, and
     * executeCommand depends on them being present.
     */
    private DdsMessageReader    ddsReader;
    private DdsMessageWriter    ddsWriter;
    /**
     * Holds the message being sent; after a failure it still points at the message that failed.
     */
    private DdsMessage          currentMessage  = null;

    public DdsAdmin( DdsConnectionInfo connInfo)
    {
        super( connInfo);
    }

    /**
     * The reply's item texts and ids are pushed back into the same message object, so callers read
     * results from the message rather than from a return value.
     */
    public void sendDdsMessage(DdsMessage ddsMessage) throws DdsClientException, ConnectionException {
        currentMessage = ddsMessage;
        String	ddsCmd	= ddsMessage.getDdsCmd();
        DdsResponse	ddsResponse	= executeDdsMessage( ddsCmd);
        ddsMessage.setDdsResponse( ddsResponse.getResponseItems(), ddsResponse.getResponseItemIds());
    }

    public void sendDdsMessages( List<DdsMessage> ddsMessages) throws DdsClientException, ConnectionException {
        // The index is incremented before each send, so the first message is reported as 2; with
        // three messages failing on the second, setFailedAt receives 3.
        int			messageIndex	= 1;		//  Next is what we are attempting a response to

        for ( DdsMessage ddsMessage : ddsMessages) {
            currentMessage = ddsMessage;
            messageIndex++;
            try {
                sendDdsMessage(ddsMessage);
            } catch (DdsClientException ex) {
                // Only DdsClientException is tagged with the index; a ConnectionException passes
                // through untagged, and in both cases the remaining messages are not sent.
                ex.setFailedAt( messageIndex);
                throw ex;
            }
        }
    }

    protected DdsResponse executeDdsMessage( String cmd) throws DdsClientException, ConnectionException {
        boolean     bDebug  = DCLogger.isEnabledFor( Level.DEBUG);

        if( bDebug)
            DCLogger.debug( getClass(), "Send Command - " + maskSecrets( cmd) + ", " + getHost());

        // A null port means no connection yet, so setup happens on the first command;
        // establishConnection must run first because both setUpStreams and setAdminSession read
        // getStream().
        if( port == null)
        {
            establishConnection();
            setUpStreams();

            try
            {
                setAdminSession();
            }
            catch( DdsClientException exception)
            {
                // If admin authorization fails, the connection is closed before the exception
                // propagates, so a non-admin session is not left open.
                closeConnection();
                throw exception;
            }
        }

        DdsResponse ddsResponse = null;

        try {
            ddsResponse = executeCommand(cmd);
        } catch( DdsClientException ex) {
            // A failed command also closes the connection; ConnectionException is not caught here
            // and propagates without this close.
            closeConnection();
            throw ex;
        }

        if( bDebug)
            DCLogger.debug( getClass(), "Command success - " + ddsResponse.toString() + ", " + getHost());

        return ddsResponse;
    }

    /**
     * Writes "admin" on a separate DdsStream over the raw stream and reads one reply message; it
     * requires a connected stream and is called by executeDdsMessage only during first-time setup.
     */
    protected void setAdminSession() throws DdsClientException
    {
        boolean     bDebug  = DCLogger.isEnabledFor( Level.DEBUG);

        if( bDebug)
            DCLogger.debug( getClass(), "Set connection to administrative session, " + getHost());

        if( getStream() == null)
            throw new DdsClientException( "Invalid state, connection not established.");

        boolean isAuthorizedAdmin	= true;

        try
        {
            DdsStream	ddsStream	= new DdsStream( stream);
            // The authorization handler is registered before the command is written so that it is
            // in place when readMessage processes the reply.
            ddsStream.addSpecialMessageHandler( new DDSAdminAuthorizationMessageHandler());

            final	String	adminCmd	= "admin\n";
            ddsStream.writeDdsCmd( adminCmd);
            ddsStream.readMessage();
        }
        catch( DdsAuthorizationException ex)
        {
            // Authorization failures keep their own exception type so callers can tell them apart;
            // every other failure is wrapped in a generic DdsClientException below.
            DCLogger.error( getClass(), ex.getMessage(), ex);
            throw ex;
        }
        catch( Exception ex)
        {
            String	errorMessage	= "Administrative session request failed";
            DCLogger.error( getClass(), errorMessage, ex);
            throw new DdsClientException( errorMessage, ex);
        }

        if( bDebug)
            DCLogger.debug( getClass(), "Connection set to administrative session Status, " + isAuthorizedAdmin + ", " + getHost() + " , " + getUser());
    }

    protected void establishConnection() throws DdsClientException, ConnectionException {
        if( DCLogger.isEnabledFor( Level.DEBUG))
            DCLogger.debug( getClass(), "Connection attempt to - " + getHost());

        connectPC();
    }

    /**
     * Normalises the command to one newline-terminated line, writes it, and reads the full reply
     * as a list of key/value maps, which is wrapped in a DdsResponse built from the command.
     * Errors are logged with secrets masked, and any non-client exception is wrapped.
     */
    protected DdsResponse executeCommand(String sCmd) throws DdsClientException {
        boolean     bDebug  = DCLogger.isEnabledFor( Level.DEBUG);

        if( bDebug)
            DCLogger.debug( getClass(), "Executing cmd: " + maskSecrets( sCmd.trim()));

        DdsResponse ddsResponse	= null;
        try {
            // For example, "display x" becomes "display x\n", while "a\nb" becomes "a\nb\n" and is
            // rejected by the next check.
            if( !sCmd.endsWith( "\n")) sCmd += "\n";

            // This check must follow the newline append, because hasEmbeddedLineBreak ignores only
            // the final character; an empty command becomes "\n" and passes.
            if( hasEmbeddedLineBreak( sCmd))
                throw new DdsClientException( "Command must be a single line");

            ddsWriter.writeDdsCmd( sCmd);
            List<Map<String, String>> originalDdsMsgItems	= ddsReader.readEntireResponse();
            if ( bDebug )
            	debugOriginalDdsMessage( originalDdsMsgItems);
            ddsResponse	= new DdsResponse( sCmd);
            ddsResponse.setDdsResponseItems(originalDdsMsgItems);
            return	ddsResponse;
        } catch ( DdsClientException ex ) {
            // The single-line rejection above is also logged here before being rethrown unchanged.
            String errorMessage = "Failed to execute '" + maskSecrets( sCmd) + "': " + ex.getMessage();
            DCLogger.error( getClass(), errorMessage, ex);
            throw	ex;
        } catch( Exception ex) {
            String errorMessage = "Failed to execute '" + maskSecrets( sCmd) + "': " + ex.getMessage();
            DCLogger.error( getClass(), errorMessage, ex);
            DdsClientException	dcEx	= new DdsClientException( errorMessage, ex);
            throw dcEx;
        }
    }

    protected DdsMessage getCurrentMessage() {

        return currentMessage;
    }

    private void setUpStreams() {
        // Both the reader and the writer share one DdsAdminStream, and the reader takes its reply
        // timeout from the client's configured value.
        DdsAdminStream ddsStream	= new DdsAdminStream( getStream());
        ddsWriter	= new DdsMessageWriter( ddsStream);
        ddsReader	= new DdsMessageReader( ddsStream);
		ddsReader.setDdsPcResponseTimeoutInMS( getDdsPcResponseTimeoutInMS());
    }

    // Each command is one line; only the terminating newline may end it
    private static boolean	hasEmbeddedLineBreak( String cmd) {
        // Requires a non-empty string; for "x\r\n" the body is "x\r", so it returns true.
        String	body	= cmd.substring( 0, cmd.length() - 1);
        return body.indexOf( '\n') != -1 || body.indexOf( '\r') != -1;
    }

    // cachepwd commands carry a password, which must not reach the logs
    private static String	maskSecrets( String cmd) {
        // The prefix match is case-sensitive and requires the trailing space; for a match the
        // whole rest of the line is hidden, including the user name, and null is returned
        // unchanged.
        if ( cmd != null && cmd.startsWith( "cachepwd ") )
            return "cachepwd ****";
        return cmd;
    }

    /**
     * Logs the raw list, then one line per item with the "_mid" entry first and the other keys in
     * the map's iteration order.
     */
    private void	debugOriginalDdsMessage( List<Map<String, String>> originalDdsMsgs)	{
    	DCLogger.debug(
    		getClass(),
    		"debugOriginalDdsMessage() originalDdsMsgs:" + originalDdsMsgs);

       	StringBuffer	sbOriginalDdsMsgs	= new StringBuffer( "original dds response=");
		int		index					= 0;
		for ( Map<String, String> originalDdsMsg : originalDdsMsgs )	{
			index++;
			sbOriginalDdsMsgs.append( "\nitem" + index + ": ");

			Set<String>	keys	= originalDdsMsg.keySet();
			String		idKey	= "_mid";
			// The item id is written first so each logged item begins with its identifier.
			if ( keys.contains( idKey ) )	{
				String value	= originalDdsMsg.get( idKey).trim();
				sbOriginalDdsMsgs.append(
					"<key=" + idKey + ", value=" + value + ">");
				sbOriginalDdsMsgs.append( ",");
			}

			for ( String key : keys )	{
				if ( key.equals( idKey )  )	{
					continue;
				}
				String value	= originalDdsMsg.get( key).trim();
				sbOriginalDdsMsgs.append(
					"<key=" + key + ", value=" + value + ">");
				sbOriginalDdsMsgs.append( ",");
			}
			// Removes the trailing comma; for an empty map there is no comma, so this removes the
			// space after "item1:" instead.
			sbOriginalDdsMsgs.deleteCharAt( sbOriginalDdsMsgs.length()-1);
		}

		DCLogger.debug(
			getClass(),
			sbOriginalDdsMsgs.toString());
    }
}
