/*
 * Sends a browse command to the process controller and returns its raw text reply. The first call,
 * while port is null, connects and wraps the stream in a reader and writer that share one
 * DdsBrowseStream; later calls reuse them. The agent protocol version decides whether the command
 * is wrapped as run or as detached execute. The detached form needs a two-line handshake and an
 * SSL reinitialization before the reply can be read. Failures are logged and surface as
 * DdsClientException.
 */
package com.talveno.mobilize.ddsclient.browse;

import com.talveno.mobilize.ddsclient.core.DdsClient;
import com.talveno.mobilize.ddsclient.core.DdsConnectionInfo;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import org.apache.log4j.Level;

public class DdsBrowse extends DdsClient {
	
	/**
	 * initializeBrowseSession expects this text in the first line after a detached execute, and
	 * PC_REINITSSL_MSG in the second.
	 */
	private static final String PC_EXECUTE_MSG = "launching execution interface";
	private static final String PC_REINITSSL_MSG = "reinitializeSSL"; 
	/**
	 * Both the reader and the writer are null until setUpStreams runs on the first
	 * executeDdsMessage call.
	 */
	private DdsBrowseMessageReader ddsBrowseReader;
	private DdsBrowseMessageWriter ddsBrowseWriter;
	
	
	public DdsBrowse(DdsConnectionInfo connInfo) {
		super(connInfo);
	}
	
	public void sendDdsBrowseMessage(DdsBrowseMessage message) throws DdsClientException {
		// If executeDdsMessage throws, the message never gets a response set.
		String ddsResponse = executeDdsMessage(message.getDdsCommand());
		message.setDdsResponse(ddsResponse);
	}
	
	
	/**
	 * @param cmd -
	 *            A dds command that needs to be executed against a PC.
	 * @return Response string from Process Controller.
	 */
	protected String executeDdsMessage(String cmd) throws DdsClientException {
		
		// Connection and streams are set up only while port is null; the writer and reader used
		// below exist only after this block has run once.
		if (this.port == null) {
			// Establish connection if required.
			estabilshConnection();
			// Now I should be able to setup streams for communication
			setUpStreams(); 
		}

		// The trailing newline is stripped so that the format strings below add exactly one. trim
		// also removes leading whitespace, but only when the command ends in a newline.
		if (cmd.endsWith("\n")) {
			cmd = cmd.trim();
		}

		try {
			int nProtocolVersion = getAgentProtocolVersion();
			
			// Versions below 21 get "run <cmd>", others "execute <cmd> -detached"; for example
			// "ls" at version 20 is sent as "run ls\n".
			if(nProtocolVersion < 21) {
				//  Older protocol versions use the run command
				String sCommand = String.format("run %s\n", cmd);
				if(DCLogger.isEnabledFor(Level.DEBUG)){
					DCLogger.debug(this.getClass(), "Executing browse command, version " + nProtocolVersion + ", - " + sCommand.trim());
				}
				// Write the command to the socket
				writeCommand(sCommand);
			} else {	
				// The command must be written before initializeBrowseSession, because the
				// handshake lines it reads come in reply to this execute.
				String sCommand = String.format("execute %s -detached\n", cmd);
				if(DCLogger.isEnabledFor(Level.DEBUG)){
					DCLogger.debug(this.getClass(), "Executing browse command, version " + nProtocolVersion + ", - " + sCommand.trim());
				}
				// Write the command to the socket
				writeCommand(sCommand);
				// Initialize the detached browse session
				initializeBrowseSession(sCommand);
			}

			// Read the response
			String response = readBrowseResponse(true);

			if (DCLogger.isEnabledFor(Level.TRACE)) {
				debugOriginalDdsResponse(response);
			}
			return response;
		} catch (DdsClientException ex) {
			// A DdsClientException, including subclasses such as the browse file-not-found and
			// invalid-user exceptions, is rethrown as the same object after logging; any other
			// exception is wrapped at 447.
			String errorMessage = "Failed to execute '" + cmd + "': " + ex.getMessage();
			DCLogger.error(this.getClass(), errorMessage, ex);
			throw (ex);
		} catch (Exception ex) {
			String errorMessage = "Failed to execute '" + cmd + "': " + ex.getMessage();
			DCLogger.error(this.getClass(), errorMessage, ex);
			DdsClientException dcEx = new DdsClientException(errorMessage, ex);
			throw dcEx;
		}
	}
	
	/**
	 * Reads exactly two lines, in order, and checks each for its marker by substring; a mismatch
	 * throws with the line received. reInitializeSSL runs only after both markers are seen.
	 */
	protected void initializeBrowseSession(String sCommand) throws Exception {
		// Read the next response
		String sResponse = readResponse();
		if(sResponse.indexOf(PC_EXECUTE_MSG) == -1) {
			throw new DdsClientException("Execute launch protocol error - " + sResponse);
		}

		// Read the next response
		sResponse = readResponse();
		if(sResponse.indexOf(PC_REINITSSL_MSG) == -1) {
			throw new DdsClientException("Execute SSL protocol error - " + sResponse);
		}
		
		reInitializeSSL();
	}

	protected void estabilshConnection() throws DdsClientException {
		connectPC();
	}

	protected int getAgentProtocolVersion(){
		return getDdsProtocolVersion();
	}
	
	protected void writeCommand(String sCommand) throws Exception {
		ddsBrowseWriter.writeDdsCmd(sCommand);
	}
	
	protected String readBrowseResponse(boolean useUtf8Decoding) throws Exception {
		return ddsBrowseReader.readBrowseResponse(useUtf8Decoding);
	}
	
	protected String readResponse() throws Exception {
		return ddsBrowseReader.readResponse();
	}
	
	private void setUpStreams() {
		// One DdsBrowseStream is shared by the writer and the reader, so both operate on the same
		// underlying stream from getStream.
		DdsBrowseStream ddsBrowseStream = new DdsBrowseStream(getStream());
		ddsBrowseWriter = new DdsBrowseMessageWriter(ddsBrowseStream);
		ddsBrowseReader = new DdsBrowseMessageReader(ddsBrowseStream);
		
		//set the timeout for each read
		ddsBrowseReader.setDdsPcResponseTimeoutInMS(this.connInfo.getDdsPcResponseTimeout());
	}
	
	// FOR DEBUGGING PURPOSES
	private void debugOriginalDdsResponse(String response) {
		// Called only when TRACE logging is enabled, so the full response is logged only at that
		// level.
		StringBuffer sbResponseItems = new StringBuffer("Dds Response Items:\n");
		
		
		sbResponseItems.append(response);
		
		DCLogger.trace(this.getClass(), sbResponseItems.toString());
	}
	

}
