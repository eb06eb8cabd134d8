/*
 * Connects a client to a message broker over XMPP, either straight to the broker or through a PC
 * connection and service, then opens the stream, creates and logs into an account, and joins a
 * room or broadcasts presence. All traffic goes through sendPacket, which writes with mbWriter and
 * can read a reply with mbReader; both are built in the first connect step, so the handshake steps
 * depend on that order. After a successful connect, a MessageWaiter thread keeps calling
 * readResponse and processXmppMessages, which filter messages and pass them to the handler.
 * connState is shared with the timeout timer and that reader thread.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import com.talveno.mobilize.ddsclient.connection.ConnectionException;
import com.talveno.mobilize.ddsclient.connection.Port;
import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.core.DDSServiceClient;
import com.talveno.mobilize.ddsclient.core.DdsConnectionInfo;
import com.talveno.mobilize.ddsclient.core.exception.DdsAuthorizationException;
import com.talveno.mobilize.ddsclient.core.exception.DdsConnectionException;
import com.talveno.mobilize.ddsclient.messagebus.packet.XmppPacket;
import com.talveno.mobilize.ddsclient.messagebus.packet.XmppPacketUtil;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;

public class MessageBusXmppClient extends DDSServiceClient implements MessageBusClient {

	private MBMessageReader mbReader;
	private MBMessageWriter mbWriter;
	/**
	 * Volatile because the timer thread and the MessageWaiter thread read it while connect and
	 * disconnect write it.
	 */
	private volatile MBConnectionState connState;
	private MBConnectionInfo connInfo;
	private MBMessageHandler msgHandler;
	private MBMessageFilter msgFilter;
	
	private RawXmppMessageCreator xmppCreator;
	private RawXmppPacketParser xmppPacketParser;
	
	/**
	 * Buffer size given to every Stream that createStream builds.
	 */
	private static final int MB_STREAM_BUFFER_SIZE = 1500;
	
	public MessageBusXmppClient(MBConnectionInfo mbInfo) {
		super(mbInfo);
		this.connInfo = mbInfo;
		this.xmppCreator = new RawXmppMessageCreator(mbInfo);
		this.xmppPacketParser = new RawXmppPacketParser();
		// The connect timeout acts only while the state is still uninitialized.
		this.connState = MBConnectionState.uninitialized;
	}

    
	public void connect() throws MBConnectionException, DdsAuthorizationException, DdsConnectionException {
        // A timeout of zero or less means no timer is started and the attempt can wait without
        // limit.
        int timeout = connInfo.getTimeout();
        Timer timer = null;
        // A one-element array lets the anonymous TimerTask set a flag that connect reads later;
        // both sides touch it only under the lock on this client.
        final boolean[] timedOut = new boolean[1];
        if (timeout > 0) {
			// The timer thread is a daemon, so a pending timeout does not keep the JVM running.
			timer = new Timer(true);
			TimerTask timertask = new TimerTask() {
				public void run() {
					// Locking on the client makes this check atomic with the check at the end of
					// the handshake, so a timer firing after the state became connected does
					// nothing.
					synchronized (MessageBusXmppClient.this) {
					if (connState == MBConnectionState.uninitialized) {
						timedOut[0] = true;
						try {
							// Calling disconnect from the timer thread sets the state to
							// disconnected and closes the port, which makes a blocked handshake
							// read in the connecting thread fail.
							disconnect();
							DCLogger.warning(this.getClass(), connInfo.getPcHost() + " timeout(" + connInfo.getTimeout() + "ms) has been reached, terminate connection attempt.");
						} catch (Exception ex) {
						}
					}
					}
				}
			};
			// Fires once, e.g. a timeout of 5000 runs the task 5 s later unless timer.cancel runs
			// first.
			timer.schedule(timertask, timeout);        	
        }
        
		boolean handshakeDone = false;
		try {
		// Both paths keep the same order: open the transport and build reader and writer, then
		// open the stream, then subscribe.
		if (connInfo.isConnectToMBDirectly()) {
			connectMBDirect();
			initMBStream();
			subscribe();
		}
		else {
			connectPCAndMB();
		    initMBStream();
		    subscribe();
		}
		
		// If the timer fired after subscribe returned but before this block, the attempt still
		// fails as timed out.
		synchronized (this) {
			if (timedOut[0]) {
				throw new DdsConnectionException("Connection attempt to " + connInfo.getPcHost() + " timed out", (Exception) null);
			}
			connState = MBConnectionState.connected;
		}
		// Stays false on any exception, including the timeout one, so the finally block closes the
		// port.
		handshakeDone = true;
		} finally {
			if (timer != null) {
				timer.cancel();
			}
			// On failure only the port is closed; no leave, delete or stream-close packets are
			// sent.
			if (!handshakeDone) {
				closePort();
			}
		}
		
		// The reader thread starts only after the handshake; until then sendPacket reads replies
		// itself.
		waitingForMessage();
	}	
	
	public void publish(MBMessage message) throws MBClientException {
		// Publishing needs a room; without one the caller must use sendPeerToPeer.
		if (!isPubSubConnection()) {
			String msg = "Cannot publish message with a non-pub-sub connection.";
			MBClientException ex = new MBClientException(msg);
			throw ex;
		}
		
		try {
			String msg = xmppCreator.getMessageXmpp(message);
			// No reply is awaited; anything the broker sends back reaches the handler through the
			// reader thread.
			this.sendPacket(msg, false);
		 } 
		 catch(Exception cause) {
			 MBClientException mbcEx = new MBClientException("Could not publish message: " + message.toText());
			 DCLogger.error(this.getClass(),mbcEx.getMessage(), cause);
			 throw mbcEx;
		 }			
	}
	
	public void sendMessageToPeerInRoom(MBMessage message, String fromPeerJid, String toPeerJid) throws MBClientException {
		if (!isPubSubConnection()) {
			String msg = "Cannot publish message with a non-pub-sub connection.";
			MBClientException ex = new MBClientException(msg);
			throw ex;
		} else {
			try {
				String msg = xmppCreator.getMessageXmppForPrivateMessagingInRoom(message, fromPeerJid, toPeerJid);
				sendPacket(msg, false);
			 } 
			 catch(Exception cause) {
				 MBClientException mbcEx = new MBClientException("Could not p2pinroom(" + fromPeerJid + "," + toPeerJid + ") message: " + message.toText());
				 DCLogger.error(getClass(),mbcEx.getMessage(), cause);
				 throw mbcEx;
			 }	
		}

	}
	
	/**
	 * Unlike publish and sendMessageToPeerInRoom, there is no pub-sub check, so this works with or
	 * without a room.
	 */
	public void sendPeerToPeer(MBMessage message, String fromPeerJid, String toPeerJid) throws MBClientException {
		DCLogger.debug(this.getClass(),"Sending message from " + fromPeerJid + " to " + toPeerJid);
		try {
			String msg = xmppCreator.getMessageXmpp(message, fromPeerJid, toPeerJid);
			sendPacket(msg, false);
		 } 
		 catch(Exception cause) {
			 MBClientException mbcEx = new MBClientException("Could not sent p2p(" + fromPeerJid + "," + toPeerJid + ") message: " + message.toText());
			 DCLogger.error(this.getClass(),mbcEx.getMessage(), cause);
			 throw mbcEx;
		 }			
	}
	
	public void keepAlive() throws MBClientException {
		// A single space is written as the keep-alive, with no reply awaited.
		final String keepAliveMsg = " ";
		try {
			sendPacket(keepAliveMsg, false);
			DCLogger.debug(this.getClass(), "keep-alive message sent by " + getClientId());
		 } 
		 catch(Exception cause) {
			 MBClientException mbcEx = new MBClientException("Could not send keep-alive message");
			 DCLogger.error(this.getClass(),"keepAlive caught " + cause + ": "+mbcEx.getMessage());
			 throw mbcEx;
		 }		
	}
	
	/**
	 * Each teardown step has its own try so a failure does not skip later steps; the order is
	 * leave room, delete account, close stream, close port.
	 */
	public void disconnect() {
		DCLogger.debug(this.getClass(),"closing MB/PC connection...");
		
		// Set first so the MessageWaiter treats the read errors caused by closing as expected and
		// leaves its loop.
		connState = MBConnectionState.disconnected;
		
		try {
			if (isPubSubConnection()) {
				leaveRoom();
			}
		} catch (Exception ex) {
			DCLogger.debug(this.getClass(), "Could not properly leave room: " + ex.getClass().getSimpleName() + "---" + ex.getMessage());
		}
		
		try {
			deleteAccount();
		} catch (Exception ex) {
			DCLogger.debug(this.getClass(), "Could not delete mb account for " + connInfo.getMbJid() + ": " + ex.getClass().getSimpleName() + "---" + ex.getMessage());
		}
		
		try {
			closeStream();
		} catch (Exception ex) {
			DCLogger.debug(this.getClass(), "Could not close the stream for " + connInfo.getMbJid() + ": " + ex.getClass().getSimpleName() + "---" + ex.getMessage());
		}
		
		closePort();
	}
	
	/**
	 * port is inherited; close errors are logged at debug level only.
	 */
	private void closePort() {
		try {
			if (port != null) port.close();
		} catch (Exception ex) {
			DCLogger.debug(this.getClass(), "Could not properly close pc connection: " + ex.getClass().getSimpleName() + "---" + ex.getMessage());
		}	
	}
	
	public MBConnectionState getConnectionState() {
		return connState;
	}

	public String getClientId() {
		return connInfo.getMbJid();
	}

	public String getConnectedDdsPc() {
		return connInfo.getPcHost();
	}
	
	/**
	 * Connects to pcHost on the mb port over TCP; any failure is logged and rethrown as
	 * DdsConnectionException.
	 */
	void connectMBDirect() throws DdsAuthorizationException, DdsConnectionException, MBConnectionException {
		DdsConnectionInfo ddsConnectionInfo = new DdsConnectionInfo(connInfo.getPcHost(), DdsConnectionInfo.ConnType.TCP);
		ddsConnectionInfo.setPcLoginUserName(connInfo.getPcLoginUserName());
		ddsConnectionInfo.setPcLoginPassword(connInfo.getPcLoginPassword());
		ddsConnectionInfo.setPcPort(connInfo.getMbPort());
		
		try {
			connectMB(connInfo.getPcHost(), connInfo.getMbPort(),Port.Type.TCP);
		} catch(Exception e) {
			DCLogger.error(getClass(), e.getMessage());
			DdsConnectionException connEx = new DdsConnectionException("Failed direct connect to Message Broker", e);
			throw connEx;
		}
		
		// Reader and writer share one MessageBusStream, so a write and its reply go over the same
		// connection.
		MessageBusStream mbStream = new MessageBusStream(getStream());
		mbReader = new MBMessageReader(mbStream);
		mbWriter = new MBMessageWriter(mbStream);
	}
	
	protected boolean connectMB(String host, int port,Port.Type portType) throws ConnectionException {
		boolean bConnected = false;
		try { 
			openChannel(host,port,portType); 
			DCLogger.info(this.getClass(), "host = " + host + ", port = " + port + ", PortType = " + portType);
		}		
		catch (ConnectionException ex) {
			// Attaches host, port and type to the exception so the caller can tell which target
			// failed.
			ex.setTarget(host,port,portType);
			throw ex;
		}

		stream = createStream();

		try {
			// Writes "test" once on the new stream; a failure here is only logged, and the method
			// still reports success.
			stream.println("test");
		}catch(IOException e) {
			DCLogger.error(this.getClass(),e.getMessage());
		}
		catch(Exception e) {
			DCLogger.error(this.getClass(),e.getMessage());
		}
		
		bConnected = true;
		// These inherited fields record the target only after the channel and stream are open.
		connectedHost = host;
		pcPort = port;
		connectedProtocol = portType;
		
		return(bConnected);
	}
	
	void connectPCAndMB() throws DdsAuthorizationException, DdsConnectionException, MBConnectionException {
		// The inherited PC connection must be open before the stream is wrapped for reader and
		// writer.
		this.connectPC();
		  
		MessageBusStream mbStream = new MessageBusStream(getStream());
		mbReader = new MBMessageReader(mbStream);
		mbWriter = new MBMessageWriter(mbStream);
		try {
		    messageBusConnectService(connInfo.getPcService());
		} catch (DdsAuthorizationException authException) {
			DCLogger.fatal(this.getClass(),authException.getMessage(), authException);
			throw authException;
		} catch (Exception cause) { 
			MBConnectionException mbcEx = MBConnectionException.newInstance("Could not connect Event Broker to " + connInfo.getMbHost() + ":" + connInfo.getMbPort(),cause);
			DCLogger.fatal(this.getClass(),mbcEx.getMessage(), mbcEx);
			throw mbcEx;
		}				
	}
	
	List<XmppPacket> initMBStream() throws MBConnectionException {
		DCLogger.debug(this.getClass(),"initialize stream with message broker...");
		List<XmppPacket> response = null;
		try {
			String msg = xmppCreator.getStreamXmpp();
			// Blocks until the broker's reply packets are read; they are logged and returned.
			response = sendPacket(msg, true);
			DCLogger.debug(this.getClass(), XmppPacketUtil.debugPackets(response));
		 } 
		 catch(Exception cause) {
			 MBConnectionException mbcEx = MBConnectionException.newInstance("Could not initialize stream with mb at " + connInfo.getMbHost() + ":" + connInfo.getMbPort(),cause);
			 DCLogger.error(this.getClass(),mbcEx.getMessage(), mbcEx);
			 throw mbcEx;
		 }		
		
		return response;
	}
	
	/**
	 * Account creation and login always come before joining a room or broadcasting presence.
	 */
	void subscribe() throws MBConnectionException {
		createAccount();
		login();
		if (isPubSubConnection()) {
			DCLogger.debug(this.getClass(),"it is a pub-sub connection.");
			joinRoom();
		}
		else {
			DCLogger.debug(this.getClass(),"it is a p2p connection");
			broadcastPresence();
		}
	}
	
	List<XmppPacket> createAccount() throws MBConnectionException {
		DCLogger.debug(this.getClass(),"creating account...");
		List<XmppPacket> response = null;
		try {
			String msg = xmppCreator.getAccountCreationXmpp();
			// The reply is logged and returned but not inspected here.
			response = sendPacket(msg, true);
			DCLogger.debug(this.getClass(), XmppPacketUtil.debugPackets(response));
		 } 
		 catch(Exception cause) {
			 MBConnectionException mbcEx = MBConnectionException.newInstance("Could not create the mb account for " + connInfo.getMbJid(),cause);
			 DCLogger.error(this.getClass(),mbcEx.getMessage(), mbcEx);
			 throw mbcEx;
		 }		
		
		return response;
	}
	
	List<XmppPacket> login() throws MBConnectionException {
		DCLogger.debug(this.getClass(),"login into the account...");
		List<XmppPacket> response = null;
		try {
			String msg = xmppCreator.getAccountLoginXmpp();
			response = sendPacket(msg, true);
			DCLogger.debug(this.getClass(), XmppPacketUtil.debugPackets(response));
		 } 
		 catch(Exception cause) {
			 MBConnectionException mbcEx = MBConnectionException.newInstance("Could not login to the mb account for " + connInfo.getMbJid(),cause);
			 DCLogger.error(this.getClass(),mbcEx.getMessage(), mbcEx);
			 throw mbcEx;
		 }		
		
		return response;		
	}
	
	List<XmppPacket> initSession() throws MBConnectionException {
		DCLogger.debug(this.getClass(),"create session...");
		List<XmppPacket> response = null;
		try {
			String msgSession = xmppCreator.getSessionInitXmpp(connInfo.getMbJid());
			response = sendPacket(msgSession, true);
			DCLogger.debug(this.getClass(), XmppPacketUtil.debugPackets(response));
			// Unlike createAccount and login, the reply goes through processXmppMessages, so a
			// stream error in it fails the session step.
			this.processXmppMessages(response);
		 } 
		 catch(Exception cause) {
			 MBConnectionException mbcEx = MBConnectionException.newInstance("Could not create session.",cause);
			 DCLogger.error(this.getClass(),mbcEx.getMessage(), mbcEx);
			 throw mbcEx;
		 }	
		
		return response;		
	}
	
	void broadcastPresence() throws MBConnectionException {
		DCLogger.debug(this.getClass(),"init presence...");
		try {
			String msgSession = xmppCreator.getPresenceBroadcastXmpp();
			// No reply is awaited for presence.
			sendPacket(msgSession, false);
		 } 
		 catch(Exception cause) {
			 MBConnectionException mbcEx = MBConnectionException.newInstance("Could not init presence...",cause);
			 DCLogger.error(this.getClass(),mbcEx.getMessage(), mbcEx);
			 throw mbcEx;
		 }		
	}
	
	List<XmppPacket> joinRoom() throws MBConnectionException {
		DCLogger.debug(this.getClass(),"joining the room...");
		List<XmppPacket> response = null;
		try {
			String msgJoiningRoom = xmppCreator.getRoomParticipatingXmpp();
			response = sendPacket(msgJoiningRoom, true);
			DCLogger.debug(this.getClass(), XmppPacketUtil.debugPackets(response));
			// The join reply goes through processXmppMessages, so presence messages in it reach
			// the handler during connect when one is set, and a stream error fails the join.
			this.processXmppMessages(response);
		 } 
		 catch(Exception cause) {
			 MBConnectionException mbcEx = MBConnectionException.newInstance("Could not join the room " + connInfo.getMbRoomFullName(),cause);
			 DCLogger.error(this.getClass(),mbcEx.getMessage(), mbcEx);
			 throw mbcEx;
		 }	
		
		return response;		
	}
	
	public void requestHistory() throws MBConnectionException {
		DCLogger.debug(this.getClass(),"requesting history...");
		// Built outside the try, so a failure while building the request is not wrapped in
		// MBConnectionException.
		String msgHistoryRequest = xmppCreator.getHistoryRequestXmpp();
		try {
			// History arrives later through the reader thread.
			sendPacket(msgHistoryRequest, false);
		 } 
		 catch(Exception cause) {
			 MBConnectionException mbcEx = MBConnectionException.newInstance("Could not request history.",cause);
			 DCLogger.error(this.getClass(),mbcEx.getMessage(), mbcEx);
			 throw mbcEx;
		 }					
	}	
			
	/**
	 * leaveRoom, closeStream and deleteAccount throw raw exceptions; disconnect catches each one.
	 */
	void leaveRoom() throws Exception  {
		String msg = xmppCreator.getRoomLeavingXmpp();
		this.sendPacket(msg, false);
		DCLogger.debug(this.getClass(),"left the room.");
	}
	
	void closeStream() throws Exception {
		String msg = xmppCreator.getStreamCloseXmpp();
		this.sendPacket(msg, false);
		DCLogger.debug(this.getClass(),"closed the stream.");
	}

	void deleteAccount() throws Exception {
		String msg = xmppCreator.getAccountDeletingXmpp();
		this.sendPacket(msg, false);
		DCLogger.debug(this.getClass(),"deleted the account.");
	}
	
	
	private void messageBusConnectService(String mbService) throws Exception  {
		connInfo.getPcService();
		// An empty service name falls back to "event".
		if (mbService.length() == 0) {
			mbService = "event";
		}        
		connectService(mbService);
	}	
	
	private List<XmppPacket> sendPacket(final String msg, boolean bWaitingForResponse) throws Exception {
		//write mb message
		List<XmppPacket> response = new ArrayList<XmppPacket>();
		// The write is skipped while mbWriter is null, which is the case before either connect
		// step has run.
		if (mbWriter != null) mbWriter.writeXmppMessage(msg);
		
		//short pause before reading
        delay(10);
		
		//read response
		if (bWaitingForResponse) response = readResponse();
		
		// When no reply is awaited, an empty list is returned rather than null.
		return response;
	}
	
	List<XmppPacket> readResponse() throws Exception  {
		// Blocks on the shared reader; called by sendPacket during the handshake and by the
		// MessageWaiter thread afterwards.
		List<XmppPacket> packets = mbReader.readXmppPacket();
		return packets;
	}
	
	void waitingForMessage() {
		// Each call starts a new thread; its daemon status is not set here, so it matches the
		// thread that calls connect.
		Thread msgWaitingThread = new Thread(new MessageWaiter(this));
		msgWaitingThread.start();
	}
	
	public void processXmppMessages(List<XmppPacket> xmppPackets) throws Exception {
		DCLogger.debug(this.getClass(), "processing recieved " + xmppPackets.size() + " packets...");
		
		// Without a handler the packets are not even parsed, so a stream error in them raises
		// nothing.
		if (msgHandler == null) {
			DCLogger.debug(this.getClass(), "no message handler has been set!");
			return;
		}
		
		//parse packets
		List<XMPPMessage> msgs = xmppPacketParser.parse(xmppPackets);
		
		//notify message handler
		MBStreamError streamError = null;
		// Other messages are delivered first and only the last stream error in the batch is
		// raised, e.g. [event, error, command] delivers the event and the command, then throws.
		for (XMPPMessage msg : msgs) {
			if (msg instanceof MBStreamError) {
				streamError = (MBStreamError)msg;
			}
			else {
				notifyMessageHandler(msg);
			}
		}
		
		if (streamError != null) {
			String exMsg = "stream error due to " + streamError.getCause();
			MBStreamErrorOccuredException ex = new MBStreamErrorOccuredException(exMsg);
			DCLogger.error(this.getClass(), exMsg);
			throw ex;
		}			
	}
	
	private void notifyMessageHandler(XMPPMessage msg) throws Exception {
		if (DCLogger.isEnabledFor(Level.DEBUG))
			DCLogger.debug(this.getClass(), "notifying message handler about recieved message " + msg.toText());
		
		//filter message firstly
		if (DCLogger.isEnabledFor(Level.DEBUG))
			DCLogger.debug(this.getClass(), "has a MBMessageFileter been set? " + (msgFilter != null));
		// The filter gets the message and this client's jid; a false result drops the message.
		if (msgFilter != null && !msgFilter.accept(msg, getClientId())) {
			if (DCLogger.isEnabledFor(Level.DEBUG))
				DCLogger.debug(this.getClass(), "filtered out this message.");
			return;
		}
		
		//delegate message to handler
		if (msg instanceof DdsEvent)     {
			msgHandler.processDdsEvent((DdsEvent)msg);
		}
		else if (msg instanceof DdsEoh) {
			msgHandler.processDdsEOH((DdsEoh)msg);
		}
		else if (msg instanceof DdsCommand) {
			msgHandler.processDdsCommand((DdsCommand)msg);
		} 
		else if (msg instanceof DdsCommandResponse) {
			msgHandler.processDdsCommandResponse((DdsCommandResponse)msg);
		}
		else if (msg instanceof MBPresence) {
			MBPresence presence = (MBPresence)msg;
			// Every presence type other than present is reported as a dropped peer.
			if (presence.getType() == MBPresence.Type.present) {
				msgHandler.peerPresent(presence);
			} else {
				msgHandler.peerDropped(presence);
			}
		}
		
		if (DCLogger.isEnabledFor(Level.DEBUG))
			DCLogger.debug(this.getClass(), "message handler has been notified");
	}
	
	private boolean isPubSubConnection() {
		// Any non-null room, even an empty string, makes this a pub-sub connection.
		return (connInfo.getMbRoom() != null);
	}
	
	private void delay(int tmInMS) {
		// An interrupted sleep is ignored and returns early.
		try { Thread.sleep(tmInMS); }
		catch (Exception ex) {}
	}
	
	MBConnectionInfo getConnInfo() {
		return connInfo;
	}

	@Override
	protected Stream createStream() {
		// Each call wraps the current port with the fixed buffer size.
		return new Stream(port,"DCLogger",MB_STREAM_BUFFER_SIZE);
	}

	public void setMessageHandler(MBMessageHandler msgProcessor) {
		// The field is read for each received batch, so a handler set after connect still gets
		// later messages.
		this.msgHandler = msgProcessor;
	}

	@Override
	public void setMessageFilter(MBMessageFilter msgFilter) {
		this.msgFilter = msgFilter;
	}

	public MBMessageHandler getMsgHandler(){
		return 	msgHandler;
	}
	
}
