/*
 * Opens a connection to a PC, directly or through relays, then secures it and logs in. connectPC
 * tries each relay and then the target. For each host, connect tries the protocols in order until
 * openChannel opens a port. authenticateTarget then builds the stream, sends the connect command,
 * runs the SSL handshake and sends the user login, closing the connection if any step fails.
 * Failed attempts collect in failures and supply the cause of the exception thrown when no channel
 * opens. Subclasses send further commands over the stream set here.
 */
package com.talveno.mobilize.ddsclient.core;

import com.talveno.mobilize.ddsclient.connection.AccessDenyException;
import com.talveno.mobilize.ddsclient.connection.CannotOpenChannelException;
import com.talveno.mobilize.ddsclient.connection.ConnectionException;
import com.talveno.mobilize.ddsclient.connection.InvalidCertificateException;
import com.talveno.mobilize.ddsclient.connection.Port;
import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.connection.Tcp;
import com.talveno.mobilize.ddsclient.connection.udp.UdpFactory;
import com.talveno.mobilize.ddsclient.core.exception.DdsAuthorizationException;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.exception.DdsConnectionException;
import com.talveno.mobilize.ddsclient.core.message.DdsMessageReader;
import com.talveno.mobilize.ddsclient.core.message.DdsMessageWriter;
import com.talveno.mobilize.ddsclient.core.messagehandler.AuthorizationMessageHandler;
import com.talveno.mobilize.ddsclient.core.security.KeyStoreManager;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Level;

public class DdsClient {
	protected DdsConnectionInfo connInfo;	
	/**
	 * The open channel: null until openChannel succeeds, and null again after a successful
	 * closeConnection.
	 */
	protected Port port;
	/**
	 * Built over port by authenticateTarget; each command wraps it in a new DdsStream.
	 */
	protected Stream stream;
	protected String host;
	protected int pcPort;
	protected String user;
	protected String password;
	protected SSLContext sslContext;
	/**
	 * Set to the target host once authentication succeeds, even when the channel was opened to a
	 * relay.
	 */
	protected String connectedHost;
	private int connectedPort;
	/**
	 * The protocol of the last channel that connect opened.
	 */
	protected Port.Type connectedProtocol;
	protected List<Relay> relays;
	/**
	 * The protocols tried for each host, in list order.
	 */
	protected List<Port.Type> protocols;
	/**
	 * Collects each failed attempt. connectPC clears it on success, so a later connection starts
	 * with an empty list.
	 */
	protected List<ConnectionException> failures;
	/**
	 * The version sent in the user command until the PC's version reply replaces it.
	 */
	private static final int DDS_PROTOCOL = 22;

	private int ddsProtocolVersion = DDS_PROTOCOL;
	
	/**
	 * Defaults to 60000 ms, one minute.
	 */
	protected int ddsPcResponseTimeoutInMS = 60000; 
	
	/**
	 * Applied to the port just before the SSL handshake; the factories overwrite it with their own
	 * flag.
	 */
	protected boolean validateCertificate = true;  //default is true

	public DdsClient(DdsConnectionInfo connInfo) {
		this.connInfo = connInfo;
		
		this.host = connInfo.getPcHost();
		this.pcPort = connInfo.getPcPort();
		this.user = connInfo.getPcLoginUserName();
		this.password = connInfo.getPcLoginPassword();
		this.relays = connInfo.getRelays();

		this.protocols = new ArrayList<Port.Type>();
		
		// the configured protocol is tried first, the other one as fallback
		Port.Type firstPortType = (connInfo.getConnType() == DdsConnectionInfo.ConnType.TCP) ? Port.Type.TCP : Port.Type.UDP;
		// Any connection type other than TCP puts UDP first, so the list is either [TCP, UDP] or
		// [UDP, TCP].
		Port.Type secondPortType = (firstPortType == Port.Type.TCP) ? Port.Type.UDP : Port.Type.TCP;
		
		protocols.add(firstPortType);
		protocols.add(secondPortType);
		
		this.failures = new ArrayList<ConnectionException>();
	}

	public void closeConnection() throws DdsClientException {
		// The port and the stream made over it are nulled only after a successful close. If close
		// fails, they stay set and the error is rethrown.
		if (this.port != null) {
			try {
				this.port.close();
				this.port = null;
				this.stream = null;
			} catch (Exception ex) {
				DdsClientException ddsEx = new DdsClientException("Failed to close connection.");
				ddsEx.initCause(ex);
				DCLogger.error(getClass(), ddsEx.getMessage());
				throw ddsEx;
			}
		}
	}
	
	/**
	 * Repeats the SSL setup against connectedHost and pcPort with the cached context, so connectPC
	 * must have succeeded first.
	 */
	protected void reInitializeSSL() throws Exception {
		port.initializeSSL(getConnectedHost(), getPcPort(), this.getSSLContext(), Port.SSLMode.STRONG);
	}
	
	/**
	 * Looks up sKey in the ddsmessages resource bundle; a missing bundle, a missing key or a
	 * non-String value all give "".
	 */
	protected String getMessageFromResource(String sKey) {
		String sValue;
		try {
			ResourceBundle messages = ResourceBundle.getBundle("ddsmessages");
			String sMsg = (String) messages.getObject(sKey);
			sValue = sMsg;
		} catch (Exception exception) {
			sValue = "";
		}
		return sValue;
	}
	
	/**
	 * Flattens the message onto one line, e.g. "refused\nretry" becomes "refused;retry"; a null
	 * message becomes "".
	 */
	protected String formatConnectionExceptionMessage(Exception ex) {
		String
			originalMessage = ex.getMessage()
		;
		if (null != originalMessage) {
			originalMessage = originalMessage.replaceAll("\n", ";");
		} else {
			originalMessage = "";
		}
		return originalMessage;
	}
	
	
	/**
	 * Builds a one-line log summary without the password; it needs relays set and at least one
	 * protocol, because getProtocolsAsText trims a trailing slash.
	 */
	public String getConnectionInfo() {
		return "target=" + this.host + ":" + this.pcPort + ","
				+ "relays=" + relays.size()  + ","
				+	"protocols=" + getProtocolsAsText() + ","
				+ "user=" + this.user
		;
	}

	/**
	 * Replaces the whole try order; connect iterates this list exactly as given.
	 */
	public void setProtocols(ArrayList<Port.Type> protocols) {
		this.protocols = protocols;
	}

	/**
	 * Appends to the end of the try order, creating the list first if it is null.
	 */
	public void addProtocol(Port.Type portocol) {
		if (this.protocols == null)
			this.protocols = new ArrayList<Port.Type>();

		this.protocols.add(portocol);
	}

	public List<Port.Type> getProtocols() {
		return this.protocols;
	}

	/**
	 * Each protocol is followed by "/" and the last slash is then deleted, so two types give
	 * "A/B"; an empty list would make deleteCharAt(-1) throw.
	 */
	public String getProtocolsAsText() {
		StringBuffer
			sbPortocols = new StringBuffer()
		;
		
		for (Port.Type portocol : this.protocols) {
			sbPortocols.append(portocol.toString() + "/");
		}
		
		sbPortocols.deleteCharAt(sbPortocols.length() - 1);
		
		return sbPortocols.toString();
	}
	
	/**
	 * Only opening the channel is retried across relays and protocols. Authentication runs once,
	 * on the first channel that opened, and if it fails its exception is thrown without trying the
	 * remaining hosts.
	 */
	public void connectPC() throws DdsAuthorizationException, DdsConnectionException {
		DCLogger.debug(getClass(), "connInfo: " + getConnectionInfo());
		// Clearing at the start makes the thrown exception reflect only this call's attempts.
		this.failures.clear();

		// trying relays
		boolean bConnected = false;
		for (int i = 0, size = relays.size(); i < size && !bConnected; i++) {
			Relay
				relay = relays.get(i)
			;
			String
				relayHost = relay.getHost()
			;
			int
				relayPort = relay.getPort()
			;
			
			DCLogger.debug(getClass(), "trying relay " + relayHost + ":" + relayPort + "...");

			bConnected = connect(relayHost, relayPort);
		}

		// trying target
		if (!bConnected) {
			DCLogger.debug(getClass(), "trying target " + this.host + ":" + this.pcPort + "...");
			bConnected = connect(this.host, this.pcPort);
		}

		if (bConnected) {
			// The target's host and port are passed even when a relay's channel opened, so the
			// connect command and the SSL handshake name the target.
			authenticateTarget(this.host, this.pcPort);
			this.failures.clear();

			DCLogger.debug(getClass(), "connected " + getConnectedHost() + ":" + getConnectedPort() + ":" + getConnectedProtocol());
		} else {
			// all trials failed
			ConnectionException
				connEx = null
			;
			
			String
				msg = "Can not connect to target " + this.host + ":" + this.pcPort
			;
			// The first recorded failure becomes the cause. For example, one relay and two
			// protocols give four failures (relay TCP, relay UDP, target TCP, target UDP), and the
			// relay's first attempt is reported.
			if (this.failures != null && this.failures.size() > 0) {
				connEx = this.failures.get(0);
			} else {
				// Reached only when nothing was attempted, which happens when the protocol list is
				// empty.
				connEx = new ConnectionException(msg);
				connEx.setFailures(failures);
			}
			DCLogger.debug(getClass(), connEx.getMessage());
			
			DdsConnectionException
				ddsConnEx = new DdsConnectionException(msg, connEx)
			;
			throw ddsConnEx;
		}
	}

	/**
	 * Any exception while opening the port, including the unsupported-type error, is rethrown as a
	 * CannotOpenChannelException tagged with host, port and type.
	 */
	protected void openChannel(String host, int port, Port.Type portType) throws ConnectionException {
		DCLogger.debug(getClass(), "opening channel to host : " + host + ", port : " + port + ", port type : " + portType);
		try {
			if (portType == Port.Type.TCP)
				this.port = new Tcp(new InetSocketAddress(host, port), "DCLogger");
			else if (portType == Port.Type.UDP)
				this.port = UdpFactory.createUdp(host, port);
			else {
				throw new ConnectionException("unsupported protocol: " + portType.toString());
			}
		} catch (Exception cause) {
			String
				msg = cause.getMessage()
			;
			// A null or empty message is replaced; for example, a cause of class X with no message
			// gives "Cannot connect to h:p because of X."
			if (msg == null || msg.length() == 0) {
				msg = "Cannot connect to " + host + ":" + port + " because of " + cause.getClass().getSimpleName()	+ ".";
			}

			ConnectionException
				ce = new CannotOpenChannelException(msg, cause)
			;
			
			ce.setTarget(host, port, portType);
			throw ce;
		}
	}

	/**
	 * Tries each protocol in order on one host and stops at the first channel that opens; failures
	 * are recorded by the three-argument overload instead of being thrown.
	 */
	protected boolean connect(String host, int port) throws DdsAuthorizationException, DdsConnectionException {
		boolean bConnected = false;
		Iterator<Port.Type> portTypes = this.protocols.iterator();
		while (!bConnected && portTypes.hasNext()) {
			Port.Type portType = portTypes.next();
			
			bConnected = connect(host, port, portType);
			
		}
		return bConnected;
	}  

	/**
	 * Returns false instead of throwing when the channel cannot be opened, after tagging the
	 * exception and adding it to failures; connectedProtocol changes only on success.
	 */
	protected boolean connect(String host, int port, Port.Type portType)
			throws DdsAuthorizationException, DdsConnectionException {
		boolean bConnected = true;
		try {
			openChannel(host, port, portType);
			this.connectedProtocol = portType;
		} catch (ConnectionException ex) {
			DCLogger.debug(getClass(), ex.getMessage());

			ex.setTarget(host, port, portType);
			this.failures.add(ex);

			bConnected = false;
		}
		return bConnected;
	}

	/**
	 * Maps errors as follows: an AccessDenyException from login becomes a
	 * DdsAuthorizationException; a ConnectionException is added to failures and wrapped in a
	 * DdsConnectionException; anything else is wrapped with its message flattened to one line.
	 * Each path closes the connection first and ignores errors from the close. connectedHost and
	 * connectedPort are set only when all steps succeed.
	 */
	protected void authenticateTarget(String host, int port)
			throws DdsAuthorizationException, DdsConnectionException {
		try {
			// The stream is created once over the current port and reused until the port is closed.
			if (this.stream == null) {
				this.stream = createStream();
			}
			// The order matters: the PC must answer initiateSSLhandshake before the handshake
			// starts, and the user login is sent only after the handshake.
			sendConnectString(host);
			sslHandshake(host, port);
			authenticate(host, port);
			this.connectedHost = host;
			this.connectedPort = port;
		} catch (AccessDenyException auCause) {
			String
				msg = auCause.getMessage()
			;	
			DdsAuthorizationException
				auEx = new DdsAuthorizationException(msg, auCause)
			;
			DCLogger.fatal(getClass(), auEx.getMessage(), auEx);

			try {
				closeConnection();
			} catch (Exception exception) {
				// do nothing
			}

			throw auEx;
		} catch (ConnectionException ex) {
			DCLogger.warning(getClass(), ex.getMessage());

			ex.setTarget(host, port, getConnectedProtocol());
			this.failures.add(ex);
			try {
				closeConnection();
			} catch (Exception exception) {
				// do nothing
			}
			throw new DdsConnectionException(ex.getMessage(), ex);
		} catch (Exception ex) {
			String
				errorMessage = formatConnectionExceptionMessage(ex)
			;
			DCLogger.error(getClass(), errorMessage, ex);
			DdsConnectionException
				connEx =  new DdsConnectionException(errorMessage, ex)
			; 
			try {
				closeConnection();
			} catch (Exception exception) {
				// do nothing
			}
			throw connEx;
		}
	}

	/**
	 * Sends "connect <host> <mode>\n", e.g. "connect pc1 mutual\n" with the default mode, then
	 * waits for initiateSSLhandshake. Any failure becomes a ConnectionException that carries the
	 * message but not the cause.
	 */
	protected void sendConnectString(String host)
			throws ConnectionException {
		try {
			DdsStream ddsStream = getStreamHandler();
			ddsStream.addSpecialMessageHandler(new AuthorizationMessageHandler());

			String sCmd = String.format("connect %s %s\n", host, getAuthenticationMode());
			ddsStream.writeDdsCmd(sCmd);
			ddsStream.expect("initiateSSLhandshake\n");
		} catch (Exception ex) {
			String
				msg = "failed at sending initiate connection cmd: " + ex.getMessage()
			;
			ConnectionException
				connEx = new ConnectionException(msg)
			;
			throw connEx;
		}
	}

	protected void sslHandshake(String host, int port) throws ConnectionException {
		DCLogger.debug(getClass(), "doing ssl handshake and autentication. host : " + host + ", port : " + port);
		startsSSL(host, port);
	}

	/**
	 * Sends the user command with the current protocol version, e.g. user "op" version=22, then
	 * reads the PC's version reply and adopts it. Every failure, including an unexpected reply
	 * line, is rethrown as an AccessDenyException with the original message.
	 */
	protected void authenticate(String host, int port) throws ConnectionException {
		try {
			DdsStream ddsStream = getStreamHandler();
			ddsStream.addSpecialMessageHandler(new AuthorizationMessageHandler());

			String
				user = getUser(),
				password = getPassword()
			;
			String authString = String.format("user \"%s\" version=%d\n", user, ddsProtocolVersion);
			if (DCLogger.isEnabledFor(Level.DEBUG)) {
				DCLogger.debug(DdsClient.class, "Authenticate message - " + authString);
			}
			ddsStream.writeDdsCmd(authString);

			String sResponse = ddsStream.expect("version=.*\n");
			// The PC's version replaces the announced one; a reply that cannot be parsed sets it
			// to 0.
			ddsProtocolVersion = updateDdsVersion(sResponse);
			
			String
				response = ddsStream.readLine()
			;
			if (response.startsWith("user=")) {
				// a "user=..." line may precede the actual answer,
				// so read the next line
				response = ddsStream.readLine();
			}
			
			// A userdata-ok reply ends the login. A domain= reply requires a further userdata
			// command built from the password. Any other line is thrown as the error text.
			if (response.startsWith("userdata-ok")) {
				// do nothing
			} else if (response.startsWith("domain=")) {
				// get char[], use char[] as password to call getUserData
				char
					pass[] = new char[password.length()]
				;

				// getUserData takes the password as a char array, filled here from the String.
				password.getChars(0, password.length(), pass, 0);
				String
					sCmd = String.format("userdata %s\n", stream.getUserData(pass))
				;

				ddsStream.writeDdsCmd(sCmd);
				ddsStream.expect("userdata-ok\n");
			} else {
				throw new Exception(response);
			}
		} catch (Exception ex) {
			DCLogger.debug(getClass(), getUser() + " is not allowed to connect: " + ex.getMessage());
			throw new AccessDenyException(ex.getMessage());
		}
	}

	
	/**
	 * Parses the text after the first '='; for example, "version=23\n" has '=' at index 7, the
	 * rest trims to "23", and the result is 23. A missing '=', an '=' at index 0 or a non-numeric
	 * value gives 0, and parse errors are logged.
	 */
	protected int updateDdsVersion(String sVersionString) {
		int
			nProtocol = 0
		;
		try {
	        int
	        	nIndex = sVersionString.indexOf("=")
	        ;
	        if (nIndex > 0) {
	            String
	            	sVersion = sVersionString.substring(nIndex + 1).trim()
	            ;
	            nProtocol = Integer.parseInt(sVersion);
	        }
		} catch (Exception exception) {
			DCLogger.error(DdsClient.class, "Error parsing agent protocol version", exception);
		}
		return nProtocol;
	}
	
	/**
	 * Both failure points raise InvalidCertificateException. A failure to load the SSL context
	 * keeps only the message, while a handshake failure also attaches the cause.
	 */
	protected void startsSSL(String host, int port)
			throws InvalidCertificateException {
		
		SSLContext sslContext;
		
		try {
			sslContext = getSSLContext();
		} catch (Exception ex) {
			String
				errorMessage = "Failed to load keystores: " + formatConnectionExceptionMessage(ex)
			;
			DCLogger.error(getClass(), errorMessage, ex);
			InvalidCertificateException newEx = new InvalidCertificateException(ex.getMessage());
			throw newEx;
		}
		
		try {
			// The flag must reach the port before initializeSSL, because that call performs the
			// handshake it governs.
			this.port.setValidateCertificate(validateCertificate);
			this.port.initializeSSL(host, port, sslContext, Port.SSLMode.STRONG);
		} catch (Exception ex) {
			String
				msg = "handshake failed due to " + ex.getMessage()
			;
			DCLogger.error(getClass(), msg + ": " + ex.getMessage());
			InvalidCertificateException newEx = new InvalidCertificateException(ex.getMessage());
			newEx.initCause(ex);
			throw newEx;
		}
	}
	
	/**
	 * Called once per open port by authenticateTarget; the stream stays bound to that port.
	 */
	protected Stream createStream() {
		return new Stream(port, "DCLogger");
	}

	/**
	 * Each call wraps the shared stream in a new DdsStream.
	 */
	protected DdsStream getStreamHandler() {
		return new DdsStream(this.stream);
	}

	protected DdsMessageReader getStreamReader(DdsStream ddsStream) {
		return new DdsMessageReader(ddsStream);
	}

	protected DdsMessageWriter getStreamWriter(DdsStream ddsStream) {
		return new DdsMessageWriter(ddsStream);
	}
	
	/**
	 * Sent as the second word of the connect command; subclasses can override it.
	 */
	protected String getAuthenticationMode() {
		return "mutual";
	}
	
	/**
	 * Loaded once from KeyStoreManager and cached; if the load throws, the field stays null and
	 * the next call tries again.
	 */
	public SSLContext getSSLContext() throws Exception {
		if (this.sslContext == null) {
			this.sslContext = KeyStoreManager.instance().getSSLContext();
		}
		return this.sslContext;
	}
	
	public int getDdsProtocolVersion() {
		return ddsProtocolVersion;
	}

	/**
	 * Sets the version the next authenticate announces; a successful login then overwrites it with
	 * the PC's reply.
	 */
	public void setDdsProtocolVersion(int ddsProtocolVersion) {
		this.ddsProtocolVersion = ddsProtocolVersion;
	}

	public int getDdsPcResponseTimeoutInMS() {
		return ddsPcResponseTimeoutInMS;
	}

	public void setDdsPcResponseTimeoutInMS(int ddsPcResponseTimeoutInMS) {
		this.ddsPcResponseTimeoutInMS = ddsPcResponseTimeoutInMS;
	}

	public String getConnectedHost() {
		return connectedHost;
	}

	public int getConnectedPort() {
		return connectedPort;
	}

	public Port.Type getConnectedProtocol() {
		return connectedProtocol;
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPcPort() {
		return pcPort;
	}

	public void setPcPort(int pcPort) {
		this.pcPort = pcPort;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	
	public List<Relay> getRelays() {
		return relays;
	}

	public void setRelays(List<Relay> relays) {
		this.relays = relays;
	}

	public Stream getStream() {
		return stream;
	}

	public boolean isValidateCertificate() {
		return validateCertificate;
	}

	public void setValidateCertificate(boolean validateCertificate) {
		this.validateCertificate = validateCertificate;
	}

}
