/*
 * Asks the PC, over a connection that is already authenticated, to connect to a named service.
 * connectService wraps the inherited stream in a DdsServiceConnectStream with a service message
 * handler. It then sends a service_connect command through excuteCmd and scans the reply items for
 * the port-connect-ok prefix. The inherited stream is set only when connectPC succeeds, so
 * connectPC must run before connectService.
 */
package com.talveno.mobilize.ddsclient.core;

import com.talveno.mobilize.ddsclient.core.exception.DdsAuthorizationException;
import com.talveno.mobilize.ddsclient.core.exception.DdsConnectionException;
import com.talveno.mobilize.ddsclient.core.message.DdsMessageReader;
import com.talveno.mobilize.ddsclient.core.message.DdsMessageWriter;
import com.talveno.mobilize.ddsclient.core.messagehandler.DDSClientServiceMessageHandler;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DDSServiceClient extends DdsClient {
	public DDSServiceClient(DdsConnectionInfo connInfo) {
		super(connInfo);
	}

	protected void connectService(String service) throws DdsConnectionException, DdsAuthorizationException, IOException  {
		
		DCLogger.debug(getClass(), "connecting to service " + service + " through PC...");
		
		// The command ends in a newline like the other DDS commands; for example, service "db"
		// gives "service_connect db\n".
		String ddsCmd = "service_connect " + service + "\n";
		
		// The command is trimmed and a literal backslash-n is appended, so the log shows the
		// newline without breaking the line.
		DCLogger.debug(getClass(), "executing cmd: " + ddsCmd.trim() + "\\n");
		
		boolean isConnected = true;
		String rootError = "";
		
		try {
			DdsServiceConnectStream ddsStream = new DdsServiceConnectStream(stream);
			ddsStream.addSpecialMessageHandler(new DDSClientServiceMessageHandler());
			
			List<Map<String, String>> responseItems = excuteCmd(ddsCmd, ddsStream);
			
			// read response until the port-connect ok message is found or the list ends
			for (Map<String, String> responseItem: responseItems) {
				
				// Only the _simpleMsg entry of each reply item is checked; items without it count
				// as not connected.
				String response = responseItem.get("_simpleMsg");
				
				isConnected = response != null && response.startsWith(DdsServiceConnectStream.PORTCONNECTOK);
				if (isConnected) {
					break;
				}
			}
		}
		catch (DdsAuthorizationException exception) {
			// Authorization failures are rethrown unchanged, so callers can tell a refused login
			// from other errors; every other exception becomes a DdsConnectionException that keeps
			// the cause.
			DCLogger.error(this.getClass(), exception.getMessage());
			throw exception;
		} catch (Exception ex) {
			String errorMessage = "failed to connect to service " + service;
			DCLogger.error(this.getClass(), errorMessage, ex);
			throw new DdsConnectionException(errorMessage, ex);
		}
		
		if (isConnected) {
			DCLogger.debug(getClass(), "service " + service + " is connected");
		}
		else {
			throw new DdsConnectionException("failed to connect to service " + service + ":" + rootError);
		}
		
	}

	/**
	 * Builds a writer and a reader over the same ddsStream, writes cmd, and returns the list of
	 * maps from readEntireResponse.
	 */
	protected List<Map<String, String>> excuteCmd(String cmd, DdsStream ddsStream) throws Exception {
		
		DdsMessageReader ddsReader = getStreamReader(ddsStream);
		DdsMessageWriter ddsWriter = getStreamWriter(ddsStream);
	
		ddsWriter.writeDdsCmd(cmd);
		
		List<Map<String, String>> responseItems = ddsReader.readEntireResponse();
		
		return responseItems;

	}

}
