/*
 * Runs the client's receive loop on its own thread, reading packet batches and handing them to
 * processXmppMessages until the client's state is disconnected. A read error after a deliberate
 * disconnect is only logged. IO, interrupt and stream errors otherwise count as a lost connection:
 * the client is disconnected and the handler is told. Any other error is logged and the loop goes
 * on.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.messagebus.packet.XmppPacket;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Level;

public class MessageWaiter implements Runnable {

	private MessageBusXmppClient mbClient;
	
	MessageWaiter(MessageBusXmppClient mbClient) {
		this.mbClient = mbClient;
	}

	public void run() {
		 while (true) {
			 // The state is checked only between reads; a read blocked when disconnect closes the
			 // port throws, the error is caught, and the next check ends the loop.
			 if (mbClient.getConnectionState() == MBConnectionState.disconnected) break;
			 
			 try {
				 List<XmppPacket> xmppPackets = mbClient.readResponse();
				 if (DCLogger.isEnabledFor(Level.TRACE))
					 DCLogger.trace(this.getClass(), "recieved xmpp packets: " + xmppPackets.size());
				 mbClient.processXmppMessages(xmppPackets);
			 } 
			 catch (Exception ex) {
				 if (mbClient.getConnectionState() == MBConnectionState.disconnected) {
					 DCLogger.debug(this.getClass(), "connection has programmatically been closed, which causes: " + ex);
				 }
				 else {
					 // These three mean the link is gone; disconnect sets the state to
					 // disconnected, so the loop ends on its next check.
					 if (ex instanceof IOException || ex instanceof InterruptedException || ex instanceof MBStreamErrorOccuredException) {
						 DCLogger.warning(this.getClass(), "The connection has been lost. check if pc or mb is running?", ex);
						 try {
							 mbClient.disconnect(); 
						 } catch (Exception exAfterConnLost) {
							 DCLogger.warning(this.getClass(), "error for disconnect(): " + exAfterConnLost.getMessage());
						 } finally {
							 notifyMessageHandlerOfLostConnection();
						 }
					 }
					 else {
						 // Other errors, such as one thrown by the handler, leave the loop
						 // running.
						 String errorMsg = ex.getMessage();
						 DCLogger.warning(this.getClass(), errorMsg, ex);
					 }
				 }
			 }
		 } 
		
		 if (DCLogger.isEnabledFor(Level.DEBUG))
			 DCLogger.debug(this.getClass(), "terminated the reading thread.");
		 
		 // Drops the reference to the client once the loop has ended.
		 mbClient = null;
	}
	
	/**
	 * Gives the client to the handler's connectionLost, then calls disconnect again; errors are
	 * logged and not rethrown.
	 */
	private void notifyMessageHandlerOfLostConnection() {
		try {
			if (mbClient.getMsgHandler() != null) {
				if (DCLogger.isEnabledFor(Level.DEBUG))
					DCLogger.debug(this.getClass(), "notified the message about the connection lost!");
				mbClient.getMsgHandler().connectionLost(mbClient);
			}
			
			if (mbClient != null) mbClient.disconnect();
		} 
		catch (Exception ex2) {
			DCLogger.warning(this.getClass(), "exception when executing connectionLost on msgHandler(" + mbClient.getMsgHandler() + ")" + ex2.getClass().getSimpleName() + "--" + ex2.getMessage());
		}
	}
}
