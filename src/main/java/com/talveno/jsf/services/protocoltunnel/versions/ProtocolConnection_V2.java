/*
 * Carries a byte stream between client and server as numbered tunnel packets sent through protocol
 * handlers: type 5 negotiates the version, 1 carries the session id, 4 a burst count, 2 data, 6
 * the server's read time and 3 a close or rejection. setupClient negotiates a version and gets a
 * session id; setupServer answers by connecting a ServerConnection, then loops
 * dealWithServerRequest on its own thread. In synchronous mode, writes queue pooled buffers that
 * transfer threads batch into requests, and replies fill a queue that reads drain. State runs
 * INITIALIZED, CONNECTING, HANDSHAKING, TUNNELLING, then CLOSED, which interrupts threads and
 * returns the pool.
 */
package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DataTransmissionRateInfo;
import com.talveno.jsf.services.event.events.DebugInfoEvent;
import com.talveno.jsf.services.event.events.InvalidHTTPSessionRequested;
import com.talveno.jsf.services.event.events.InvalidHandshakeReceived;
import com.talveno.jsf.services.event.events.PeerConnectException;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.ProtocolConnectionCreated;
import com.talveno.jsf.services.event.events.ProtocolConnectionTermination;
import com.talveno.jsf.services.event.events.ProtocolStateChanged;
import com.talveno.jsf.services.event.events.ProtocolVersionNegotiation;
import com.talveno.jsf.services.event.events.StartOfConnection;
import com.talveno.jsf.services.event.events.ThreadFinished;
import com.talveno.jsf.services.event.events.ThreadStarted;
import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;
import com.talveno.jsf.services.protocoltunnel.BlockedOrderedQueue;
import com.talveno.jsf.services.protocoltunnel.ProtocolConnection;
import com.talveno.jsf.services.protocoltunnel.handlers.ClientProtocolHandler;
import com.talveno.jsf.services.protocoltunnel.handlers.ServerProtocolHandler;
import com.talveno.jsf.services.resourcepool.Resource;
import com.talveno.jsf.services.resourcepool.ResourceFactory;
import com.talveno.jsf.services.resourcepool.ResourcePool;
import com.talveno.jsf.services.resourcepool.ResourcePoolService;
import com.talveno.jsf.services.serverconnection.ServerConnection;
import com.talveno.jsf.services.serverconnection.ServerConnectionService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Map;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ProtocolConnection_V2 implements ProtocolConnection
  {
  /**
   * Size of every pooled buffer and of the server's transfer buffer, and the largest chunk
   * encodeProtocolStream puts in one data packet, so a single read or chunk always fits one pooled
   * buffer.
   */
  private static int BUFFER_SIZE = 32000;

  /**
   * Highest tunnel version this class asks for as a client and accepts as a server; a client may
   * negotiate down from it, never up.
   */
  private final static byte TUNNEL_VERSION = 2;
  /**
   * Capacity of the bounded transmit queue, and also the number of pooled buffers kept spare on
   * top of the burst reservations.
   */
  private final static int MAX_SEND_BACKLOG = 24;

  private List<PropertyChangeListener> propertyChangeListeners;
  private boolean client;
  private String sessionId;
  private String peerHost;
  private int peerPort;
  private State state;
  private long lastAccessTime;

  private ByteBuffer transferBuffer;

  // client data
  private BlockedOrderedQueue clientReceiveQueue;
  /**
   * Bounded to MAX_SEND_BACKLOG entries, so writers block in put once that many chunks wait for a
   * transfer thread.
   */
  private LinkedBlockingQueue<ByteBufferResource> clientTransmitQueue;
  /**
   * Number of queued chunks a transfer thread tries to send per request; starts at 10 and is tuned
   * after each exchange, between 1 and 8192.
   */
  private int optimalSendBurst;
  /**
   * Number of data packets the client asks the server to return per request; tuned like
   * optimalSendBurst and halved whenever a transfer thread is added.
   */
  private int optimalReceiveBurst;
  /**
   * Copy-on-write so setState can iterate it to interrupt threads while transfer threads add new
   * ones.
   */
  private List<Thread> synchronousClientTransferThreads;

  // server data
  private Thread serverTransferThread;

  // shared data
  private Thread decoderBlockedThread;
  private Tunnel_V2 tunnel;
  /**
   * Set by a transfer thread that fails with an IOException; decodeProtocolStream rethrows it to
   * the reader on its next poll.
   */
  private IOException synchronousClientException;
  private ClientProtocolHandler clientProtocolHandler;
  private ServerProtocolHandler serverProtocolHandler;
  /**
   * Seeded from the handshake round trip; currentRtt is then a running average over idle exchanges
   * only.
   */
  private long initialRtt;
  private long currentRtt;
  /**
   * Both speeds are bytes per second, each averaged with its previous value; linkspeed uses only
   * framing overhead, dataspeed payload bytes.
   */
  private long linkspeed;
  private long dataspeed;

  protected abstract ClientProtocolHandler getClientProtocolHandler();

  protected abstract ServerProtocolHandler getServerProtocolHandler();

  /**
   * Wraps a pooled array; contentLength is how many leading bytes hold data, since the array is
   * always BUFFER_SIZE long.
   */
  protected class ByteBufferResource extends Resource
    {
    private byte[] buffer;
    private int contentLength;

    public byte[] getBuffer()
      {
      return buffer;
      }

    public void setBuffer(final byte[] buffer)
      {
      this.buffer = buffer;
      }

    public void setContentLength(final int contentLength)
      {
      this.contentLength = contentLength;
      }

    public int getContentLength()
      {
      return contentLength;
      }
    }

  /**
   * Shared by every client transfer thread, so its counter is atomic; numbers start at 0 and never
   * repeat within a connection.
   */
  private TunnelPacketSequenceGenerator clientSequenceGenerator;
  protected ResourcePoolService poolService;
  protected ResourcePool resourcePool;
  protected ResourceFactory factory;
  /**
   * Keys are the arrays themselves; arrays use identity equality and hashing, so a lookup only
   * succeeds with the exact array instance a resource handed out.
   */
  protected Map<byte[], ByteBufferResource> resourceMap;

  /**
   * Used by the resource pool whenever it must grow; each resource gets a fresh BUFFER_SIZE array.
   */
  protected class ByteBufferResourceFactory implements ResourceFactory
    {
    public Resource makeResource()
      {
      final byte[] buffer = new byte[BUFFER_SIZE];
      final ByteBufferResource resource = new ByteBufferResource();
      resource.setBuffer(buffer);

      return resource;
      }
    }

  /*
   * Release a byte buffer back to the resource pool. This is the inverse of
   * allocateByteBuffer();
   */
  protected void freeByteBuffer(final byte[] buffer)
    {
    // Works only with an array obtained through allocateByteBuffer, because the map lookup is by
    // identity.
    final ByteBufferResource resource = resourceMap.get(buffer);
    resourcePool.release(resource);
    }

  /*
   * Allocate byte buffer from the resource pool. This is the inverse of
   * freeByteBuffer();
   */
  protected ByteBufferResource allocateByteBuffer() throws InterruptedException
    {
    // Records the array so a later freeByteBuffer, given only the array, can find the resource
    // that owns it.
    final ByteBufferResource resource = (ByteBufferResource) resourcePool.allocate();
    resourceMap.put(resource.getBuffer(), resource);

    return resource;
    }

  /**
   * Moves the state INITIALIZED, CONNECTING, HANDSHAKING, TUNNELLING; returns false, after
   * terminating, if the peer sends an unusable handshake reply, and throws ConnectException if the
   * peer reports it could not connect.
   */
  public boolean setupClient() throws IOException
    {
    setState(State.INITIALIZED);
    tunnel = new Tunnel_V2(getPeerHost(), getPeerPort());

    // The queues and pool must exist before the handshake succeeds, because the first transfer
    // thread starts right after it and uses them at once.
    if (isSynchronous())
      {
      clientReceiveQueue = new BlockedOrderedQueue();
      clientTransmitQueue = new LinkedBlockingQueue(MAX_SEND_BACKLOG);

      // until some amount of information about the link is found out.
      optimalSendBurst = 10;
      optimalReceiveBurst = 10;

      // transfer threads
      synchronousClientTransferThreads = new CopyOnWriteArrayList<Thread>();

      poolService = (ResourcePoolService) BootStrap.getInstance().getService(ResourcePoolService.class);
      factory = new ByteBufferResourceFactory();
      // toString alone can be the same for two connections to the same peer, so hashCode is
      // appended to keep pool names apart.
      resourcePool = poolService.getResourcePool("RP: " + toString() + hashCode(), factory);
      resourceMap = new ConcurrentHashMap<>();

      // ensure that the resouce pool is large enough
      resourcePool.ensureCapacity(optimalReceiveBurst);
      }

    setState(State.CONNECTING);

    clientSequenceGenerator = new TunnelPacketSequenceGenerator()
    {
    private AtomicInteger sequenceNumber = new AtomicInteger(0);

    public int getNextSequenceNumber()
    { return sequenceNumber.getAndIncrement(); }
    };

    // clientConnectToPeer is a hook that here always succeeds; a false result stops setup without
    // changing the state further.
    if (!clientConnectToPeer())
      return false;

    setState(State.HANDSHAKING);

    clientProtocolHandler = getClientProtocolHandler();
    clientProtocolHandler.setPeer(getPeerHost(), getPeerPort());

    // Only on success does the client hold a session id, which every later data request carries.
    if (clientPerformHandshakeRequest(TUNNEL_VERSION))
      {
      EventService.publishEvent(ProtocolConnectionCreated.class, getPeerHost(), getPeerPort(), sessionId);

      // start the first transfer thread
      if (isSynchronous())
        {
        synchronousClientTransferThreads.add(new Thread("Synchronous client transfer thread 1: " + getSessionId())
        {
        @Override
        public void run()
          {
          EventService.publishEvent(ThreadStarted.class, Thread.currentThread().getName());
          synchronousClientTransferThread(clientProtocolHandler);
          EventService.publishEvent(ThreadFinished.class, Thread.currentThread().getName());
          }
        });

        // Only this first thread is started here; further threads are started by the transfer loop
        // itself when the link has spare capacity.
        synchronousClientTransferThreads.get(0).start();
        }

      setState(State.TUNNELLING);

      return true;
      }

    terminate();
    EventService.publishEvent(InvalidHandshakeReceived.class, getPeerHost(), getPeerPort());
    return false;
    }

  /*
   * Setup the server side of the tunnel if recieved handshake is correct
   */
  public boolean setupServer(final AcceptedConnection acceptedConnection, final String streamId) throws IOException
    {
    // initialize the resource pool
    synchronized (this)
      {
      // The factory null check under the lock keeps one pool per instance even if setupServer runs
      // more than once.
      if (factory == null)
        {
        poolService = (ResourcePoolService) BootStrap.getInstance().getService(ResourcePoolService.class);
        factory = new ByteBufferResourceFactory();
        resourcePool = poolService.getResourcePool("RP: " + acceptedConnection, factory);
        resourceMap = new ConcurrentHashMap<>();
        resourcePool.ensureCapacity(100);
        }
      }

    setState(State.INITIALIZED);
    tunnel = new Tunnel_V2(getPeerHost(), getPeerPort());
    serverProtocolHandler = getServerProtocolHandler();
    serverProtocolHandler.setAcceptedConnection(acceptedConnection);
    setState(State.HANDSHAKING);

    // The first request is handled on the caller's thread, so a bad handshake is reported to the
    // caller before any server thread exists.
    if (dealWithServerRequest())
      {
      serverTransferThread = new Thread("Server transfer thread: " + streamId)
      {
      @Override
      public void run()
        {
        EventService.publishEvent(ThreadStarted.class, Thread.currentThread().getName());

        try
          {
          // Runs until a request is refused or an exception escapes; either way the connection is
          // terminated once the loop ends.
          while (dealWithServerRequest())
            ;
          }
        catch (Throwable over)
          {
          EventService.publishEvent(ThreadFinished.class, Thread.currentThread().getName(), over);
          }
        terminate();
        EventService.publishEvent(ThreadFinished.class, Thread.currentThread().getName());
        }
      };
      serverTransferThread.start();

      setState(State.TUNNELLING);
      return true;
      }

    terminate();
    EventService.publishEvent(InvalidHandshakeReceived.class, getPeerHost(), getPeerPort());
    return false;
    }

  /*
   * Negotiate the tunnel version with the peer, retrying with the version it offers.
   */
  protected boolean clientPerformHandshakeRequest(final byte version) throws IOException
    {
    TunnelPacket packet;

    // show the version asked for
    EventService.publishEvent(ProtocolVersionNegotiation.class, version & 0xff);

    final long start = System.currentTimeMillis();

    // request a version negotiation
    clientProtocolHandler.prepareRequestHeader(8);
    // Sends a type 5 packet holding the one version byte, then blocks until the peer's response
    // header arrives.
    tunnel.emitTunnelPacket(clientProtocolHandler, 5, new byte[]
      { version }, 1, clientSequenceGenerator);
    clientProtocolHandler.finishRequest();
    clientProtocolHandler.acceptResponseHeader();

    final long finish = System.currentTimeMillis();
    // The handshake round trip, including the peer's processing, seeds both RTT fields before any
    // data flows.
    initialRtt = (finish - start);
    currentRtt = initialRtt;

    // The type of the next packet decides how the reply is read, without consuming it.
    final int request = clientProtocolHandler.peek();

    // now swallow data till we get an answer
    switch (request)
      {
      // created connection OK
      case 1:
        packet = tunnel.readTunnelPacket(clientProtocolHandler, 1);

        if (packet != null)
          {
          final byte[] sessionBuffer = packet.getBuffer();
          if (sessionBuffer != null)
            {
            // The session id is rebuilt from the reply bytes and handed to the handler so later
            // requests on it carry the same id.
            sessionId = new String(sessionBuffer);
            clientProtocolHandler.setSessionId(sessionId);
            return true;
            }
          }

        return false;

      // connection failed
      case 3:
        packet = tunnel.readTunnelPacket(clientProtocolHandler, 3);

        if (packet != null)
          {
          final byte[] abortReason = packet.getBuffer();
          EventService.publishEvent(PeerConnectException.class, new String(abortReason));
          throw new ConnectException(new String(abortReason));
          }

        // No packet could be read, so the failure is reported without a reason from the peer.
        throw new ConnectException(new String("Connection lost"));

      // peer offers another version
      case 5:
        packet = tunnel.readTunnelPacket(clientProtocolHandler, 5);

        if (packet != null)
          {
          final byte[] versionBuffer = packet.getBuffer();

          // only an older version than the one asked for can be negotiated down to
          if (versionBuffer == null || versionBuffer.length < 1 || (versionBuffer[0] & 0xff) >= (version & 0xff))
            return false;

          EventService.publishEvent(ProtocolVersionNegotiation.class, (version & 0xff), (versionBuffer[0] & 0xff));
          return clientPerformHandshakeRequest(versionBuffer[0]);
          }

        return false;

      default:
        break;
      }

    return false;
    }

  /*
   * Hook for subclasses that need extra steps before the handshake.
   */
  protected boolean clientConnectToPeer()
    {
    // Always succeeds here; setupClient stops early if it returns false.
    return true;
    }

  /*
   * Accept a server request.
   */
  public boolean dealWithServerRequest() throws IOException
    {
    boolean acceptableRequest = false;

    // Marks activity before blocking on the next request header, so the idle time measured
    // excludes the wait for this request.
    touchLastAccessTime();
    if (serverProtocolHandler.acceptRequestHeader())
      {
      final int request = serverProtocolHandler.peek();

      switch (request)
        {
        // version handshake
        case 5:
          // Returns true only when the handshake led to a connected ServerConnection, which keeps
          // the server loop going.
          acceptableRequest = acceptNewTunnel();
          break;

        // data for the channel
        case 1:
          acceptableRequest = serverReceiveTunnelData();
          break;

        // close the connection
        case 3:
          // A close request counts as acceptable; terminate moves the state to CLOSED.
          acceptableRequest = true;
          terminate();
          break;

        default:
          break;
        }
      }

    // False for an unreadable header, an unknown packet type or a request the handler refused,
    // which ends the server loop.
    return acceptableRequest;
    }

  /*
   * Accept a new tunnel from the client.
   */
  private boolean acceptNewTunnel() throws IOException
    {
    TunnelPacket packet;
    // Reads the client's type 5 packet; its first payload byte is the version asked for.
    packet = tunnel.readTunnelPacket(serverProtocolHandler, 5);

    if (packet == null)
      {
      EventService.publishEvent(InvalidHandshakeReceived.class, this);
      return false;
      }

    final byte[] version = packet.getBuffer();
    if (version == null)
      {
      EventService.publishEvent(InvalidHandshakeReceived.class, this);
      return false;
      }

    // see if they ask for a better version
    if ((version[0] & 0xff) > TUNNEL_VERSION)
      {
      final TunnelPacketSequenceGenerator seqGen = new TunnelPacketSequenceGenerator()
      {
      public int getNextSequenceNumber()
      { return 0; }
      };

      EventService.publishEvent(ProtocolVersionNegotiation.class, (version[0] & 0xff), TUNNEL_VERSION);

      // respond back as much
      serverProtocolHandler.prepareResponseHeader(9);
      tunnel.emitTunnelPacket(serverProtocolHandler, 5, new byte[]
        { TUNNEL_VERSION }, 1, seqGen);
      serverProtocolHandler.finishResponse();
      return false;
      }

    EventService.publishEvent(ProtocolVersionNegotiation.class, (version[0] & 0xff));

    // we recieved ok handshake get a socket and tell them
    final ServerConnectionService pcConnectionService = (ServerConnectionService) BootStrap.getInstance().getService(ServerConnectionService.class);
    final ServerConnection pcConnection = pcConnectionService.getConnection();
    setState(State.CONNECTING);

    final TunnelPacketSequenceGenerator seqGen = new TunnelPacketSequenceGenerator()
    {
    // Reply packets take their sequence numbers from the connection, so they are numbered
    // consistently with its data stream.
    public int getNextSequenceNumber()
    { return pcConnection.getSequenceNumber(); }
    };

    EventService.publishEvent(StartOfConnection.class, getPeerHost(), getPeerPort());

    try
      {
      pcConnection.connect(getPeerHost(), getPeerPort());
      }
    catch (IOException cannotConnect)
      {
      // A null host is named "localhost" in the rejection text and in the published event.
      String host = getPeerHost();
      if (host == null)
        host = "localhost";

      final String rejectionReason = cannotConnect.getLocalizedMessage() + " " + host + ":" + getPeerPort();
      // The declared length is 8 framing bytes plus the reason; the reply is a type 3 packet,
      // which the client turns into a ConnectException.
      serverProtocolHandler.prepareResponseHeader(8 + rejectionReason.getBytes().length);
      tunnel.emitTunnelPacket(serverProtocolHandler, 3, rejectionReason.getBytes(), rejectionReason.getBytes().length, seqGen);
      EventService.publishEvent(PeerConnectException.class, cannotConnect, host, getPeerPort());
      serverProtocolHandler.finishResponse();
      return false;
      }

    serverProtocolHandler.prepareResponseHeader(8 + ServerConnectionService.SESSION_ID_LENGTH);
    // Sends exactly SESSION_ID_LENGTH bytes of the session id as a type 1 packet; the client uses
    // them to address every later request.
    tunnel.emitTunnelPacket(serverProtocolHandler, 1, pcConnection.getSessionId().getBytes(), ServerConnectionService.SESSION_ID_LENGTH, seqGen);
    serverProtocolHandler.finishResponse();
    setState(State.TUNNELLING);
    return true;
    }

  /*
   * Read tunnel data from a client and push it.
   */
  private boolean serverReceiveTunnelData() throws IOException
    {
    TunnelPacket packet;

    // they asked for some data
    final byte[] session = new byte[ServerConnectionService.SESSION_ID_LENGTH];
    // The session field is read into a fixed-size array, so the id always has SESSION_ID_LENGTH
    // bytes.
    packet = tunnel.readTunnelPacket(serverProtocolHandler, 1, session);
    sessionId = new String(session);

    // grab the services
    final ServerConnectionService serverConnectionService = (ServerConnectionService) BootStrap.getInstance().getService(ServerConnectionService.class);

    // get the connection they want
    final ServerConnection pcConnection = serverConnectionService.getConnection(sessionId);
    // An unknown session id is reported and refused, which ends the server loop.
    if (pcConnection == null)
      {
      EventService.publishEvent(InvalidHTTPSessionRequested.class, getPeerHost(), getPeerPort(), sessionId);
      return false;
      }

    // The same 2-byte buffer is reused for two type 4 packets read in order: how many data packets
    // the client is sending, then how many it will accept back.
    final byte[] burstBuffer = new byte[2];

    tunnel.readTunnelPacket(serverProtocolHandler, 4, burstBuffer);
    final int packetsToReceive = Tunnel_V2.getValue(burstBuffer);

    tunnel.readTunnelPacket(serverProtocolHandler, 4, burstBuffer);
    final int optimalPacketsToSend = Tunnel_V2.getValue(burstBuffer);

    int packetsReceived = 0;
    // The post-increment makes the body run exactly packetsToReceive times; zero means the request
    // carries no data.
    while (packetsReceived++ < packetsToReceive)
      {
      touchLastAccessTime();

      // now swallow data until we have a full tunnel packet
      packet = tunnel.readTunnelPacketSlice(serverProtocolHandler, 2);

      if (packet == null)
        return false;

      // Each slice goes to the connection with its sequence number.
      pcConnection.write(packet.getByteBuffer(), packet.getSequence());
      }

    // Only in synchronous mode is data returned in the reply to the same request.
    if (isSynchronous())
      {
      // transmit the reply
      try
        {
        serverTransmitTunnelReply(pcConnection, optimalPacketsToSend);
        }
      catch (Throwable e)
        {
        // Any failure while replying is published and refuses the request, ending the server loop
        // instead of propagating.
        EventService.publishEvent(PrivateError.class, e);
        return false;
        }
      }

    return true;
    }

  /**
   * Transmit a tunnel reply
   * @return true; errors are thrown
   */
  private boolean serverTransmitTunnelReply(final ServerConnection pcConnection, final int burstSize) throws Throwable
    {
    int bytesRead = 0;
    int burstCount = 0;

    final Vector<ByteBufferResource> responses = new Vector<ByteBufferResource>();
    final Vector<Integer> sequences = new Vector<Integer>();

    // accumulate the response in a buffer
    if (transferBuffer == null)
      transferBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

    final int actualCapacity = resourcePool.ensureCapacity(burstSize);
    final int currentReceiveBurstSize = Math.min(burstSize, actualCapacity);

    final long start = System.currentTimeMillis();

    // Reads and sequence numbers are taken under the connection's lock so each recorded number
    // matches the data read.
    synchronized (pcConnection)
      {
      // sequences gets one number before the loop, one per read and one after it, so it ends with
      // responses.size() + 2 entries, consumed in order by the generator below.
      sequences.add(pcConnection.getSequenceNumber());

      try
        {
        // Stops when nothing more is available, at end of stream, or at the burst limit; with
        // nothing available the reply carries zero data packets.
        while (pcConnection.available() > 0 && burstCount < currentReceiveBurstSize)
          {
          touchLastAccessTime();
          transferBuffer.clear();
          final int read = pcConnection.read(transferBuffer);
          if (read == -1)
            break;

          transferBuffer.flip();
          bytesRead += transferBuffer.remaining();

          final ByteBufferResource resource = allocateByteBuffer();
          resource.setContentLength(transferBuffer.remaining());
          final byte[] response = resource.getBuffer();
          transferBuffer.get(response, 0, resource.getContentLength());

          responses.add(resource);
          sequences.add(pcConnection.getSequenceNumber());
          burstCount++;
          }
        }
      catch (Throwable t)
        {
        // Buffers already taken for this reply are returned before rethrowing, so a failed read
        // does not strand them outside the pool.
        if (responses != null && responses.size() > 0)
          for (final ByteBufferResource response : responses)
            freeByteBuffer(response.getBuffer());

        throw t;
        }

      sequences.add(pcConnection.getSequenceNumber());
      }

    final TunnelPacketSequenceGenerator seqGen = new TunnelPacketSequenceGenerator()
    {
    private int index = 0;

    public int getNextSequenceNumber()
    { return sequences.get(index++); }
    };

    // Declared length: 22 for the 2-byte burst count and 4-byte duration packets with 8 framing
    // bytes each, plus 8 framing bytes and the payload per data packet; e.g. three packets
    // totalling 1000 bytes gives 22 + 24 + 1000 = 1046.
    serverProtocolHandler.prepareResponseHeader(22 + (8 * responses.size()) + bytesRead);
    tunnel.emitBurstPacket(serverProtocolHandler, responses.size(), seqGen);

    final long end = System.currentTimeMillis();
    // Time spent gathering the reply; the client subtracts it from its measured exchange time to
    // estimate the round trip.
    final int duration = (int) (end - start);

    EventService.publishEvent(DebugInfoEvent.class, "Server sent burst", responses.size(), burstSize, bytesRead);

    // start to write down the pipe
    for (final ByteBufferResource response : responses)
      {
      touchLastAccessTime();

      tunnel.emitTunnelPacket(serverProtocolHandler, 2, response.getBuffer(), response.getContentLength(), seqGen);

      // don't forget to free the buffer
      freeByteBuffer(response.getBuffer());
      }

    // The duration goes last, as a 4-byte type 6 packet.
    tunnel.emitTunnelPacket(serverProtocolHandler, 6, Tunnel_V2.makeQuadByteArray(duration), 4, seqGen);
    serverProtocolHandler.finishResponse();

    return true;
    }

  /**
   * Copies up to buffer.length bytes from the current data packet into buffer and returns the
   * count; a packet larger than buffer is handed out over several calls, e.g. 1000 bytes into a
   * 400-byte buffer returns 400, 400, then 200.
   */
  public int decodeProtocolStream(final byte[] buffer) throws IOException
    {
    touchLastAccessTime();

    // Recorded so that moving to CLOSED can interrupt a reader blocked here.
    decoderBlockedThread = Thread.currentThread();

    if (currentReceivePacket == null)
      {
      if (isSynchronous())
        {
        // we need a packet
        try
          {
          // Polls every 500 ms so a CLOSED state or a transfer thread's IOException is noticed
          // while waiting.
          while (currentReceivePacket == null && getState() != State.CLOSED)
            {
            if (synchronousClientException != null)
              throw synchronousClientException;

            currentReceivePacket = clientReceiveQueue.poll(500);

            // make sure we have the right one
            if (currentReceivePacket != null && currentReceivePacket.getType() != 2)
              currentReceivePacket = null;

            holdingPosition = 0;
            }
          }
        catch (InterruptedException breakout)
          {
          throw new IOException("Interrupted read");
          }

        // Leaving the wait because of CLOSED means no packet came, so the reader gets
        // ClosedChannelException instead of data.
        if (getState() == State.CLOSED)
          throw new ClosedChannelException();
        }
      else
        {
        decoderBlockedThread = Thread.currentThread();

        // Outside synchronous mode the reader itself reads a whole reply: a burst count, then that
        // many data packets.
        clientProtocolHandler.acceptResponseHeader();

        currentReceivePacket = tunnel.readTunnelPacket(clientProtocolHandler, 4);

        final byte[] burstBuffer = currentReceivePacket.getBuffer();

        final Vector<byte[]> responses = new Vector<byte[]>();

        if (burstBuffer != null)
          {
          final int burstCount = Tunnel_V2.getValue(burstBuffer);
          int currentCount = 0;
          int totalBytes = 0;

          while (currentCount++ < burstCount)
            {
            currentReceivePacket = tunnel.readTunnelPacket(clientProtocolHandler, 2);
            final byte[] response = currentReceivePacket.getBuffer();
            responses.add(response);
            totalBytes += response.length;
            }

          // total the bytes received
          int currentPosition = 0;
          // All data packets of the reply are joined into one array set on the last packet, so
          // later calls page through it with holdingPosition.
          final byte[] holding = new byte[totalBytes];
          for (final byte[] response : responses)
            {
            System.arraycopy(response, 0, holding, currentPosition, response.length);
            currentPosition += response.length;
            }

          holdingPosition = 0;
          currentReceivePacket.setBuffer(holding);
          }
        }
      }

    decoderBlockedThread = null;

    // holdingPosition marks how much of the current packet earlier calls already returned.
    final int bytesToCopy = Math.min(currentReceivePacket.getSize() - holdingPosition, buffer.length);
    System.arraycopy(currentReceivePacket.getBuffer(), holdingPosition, buffer, 0, bytesToCopy);
    holdingPosition += bytesToCopy;

    if (holdingPosition >= currentReceivePacket.getSize())
      {
      holdingPosition = 0;
      // Only in synchronous mode did the packet's array come from the pool, so only then is it
      // returned.
      if (isSynchronous())
        freeByteBuffer(currentReceivePacket.getBuffer());
      currentReceivePacket = null;
      }

    return bytesToCopy;
    }

  /**
   * Survive between calls so a packet larger than the caller's buffer is returned in order across
   * several reads.
   */
  private int holdingPosition;
  private TunnelPacket currentReceivePacket;

  /**
   * Synchronous mode splits the bytes into BUFFER_SIZE chunks and queues them for the transfer
   * threads, e.g. 70000 bytes become 32000, 32000 and 6000; otherwise one request is sent at once.
   */
  public int encodeProtocolStream(final byte[] buffer, final int numberOfBytesToWrite) throws IOException
    {
    touchLastAccessTime();

    if (isSynchronous())
      {
      try
        {
        // make sure we have enough capacity in the resource pool
        final int requiredCapacity = (optimalSendBurst * currentNumberOfTransferThreads);
        // Reserves a full send burst per transfer thread plus room for a full transmit queue
        // before taking buffers.
        resourcePool.ensureCapacity(requiredCapacity + MAX_SEND_BACKLOG);

        int total = 0;
        while (total < numberOfBytesToWrite)
          {
          final int chunk = Math.min(numberOfBytesToWrite - total, BUFFER_SIZE);

          final ByteBufferResource resource = allocateByteBuffer();
          System.arraycopy(buffer, total, resource.getBuffer(), 0, chunk);
          resource.setContentLength(chunk);
          // Blocks while MAX_SEND_BACKLOG chunks are waiting, holding writers back until the
          // transfer threads catch up.
          clientTransmitQueue.put(resource);
          total += chunk;
          }
        }
      catch (InterruptedException discard)
        {
        // An interrupted write reports -1 even if some chunks were already queued.
        return -1;
        }
      }
    else
      {
      clientProtocolHandler.prepareRequestHeader(numberOfBytesToWrite + 17);
      tunnel.emitTunnelPacket(clientProtocolHandler, 1, sessionId.getBytes(), ServerConnectionService.SESSION_ID_LENGTH, clientSequenceGenerator);

      // A null buffer sends a request with a burst count of 0 and no data packet.
      if (buffer == null)
        tunnel.emitBurstPacket(clientProtocolHandler, 0, clientSequenceGenerator);
      else
        {
        tunnel.emitBurstPacket(clientProtocolHandler, 1, clientSequenceGenerator);
        tunnel.emitTunnelPacket(clientProtocolHandler, 2, buffer, numberOfBytesToWrite, clientSequenceGenerator);
        }
      }

    return numberOfBytesToWrite;
    }

  /**
   * Each pass sends one request with queued data, reads one reply into the receive queue, then
   * retunes burst sizes, polling interval and thread count from the measured times.
   */
  protected void synchronousClientTransferThread(final ClientProtocolHandler handler)
    {
    try
      {
      // Grows by 100 ms per idle exchange up to 2000 ms and drops to 0 once a reply brings data.
      int waitInterval = 100;
      final Vector<ByteBufferResource> packetsToSend = new Vector<ByteBufferResource>();

      mainLoop: while (getState() != State.CLOSED && !Thread.currentThread().isInterrupted())
        {
        int totalBytesToSend = 0;
        int totalBytesReceived = 0;

        touchLastAccessTime();

        // ensure we have enough capacity
        int requiredCapacity = (optimalSendBurst * currentNumberOfTransferThreads);
        int actualCapacity = resourcePool.ensureCapacity(requiredCapacity);
        // The pool is split evenly among threads; e.g. optimal 10, capacity 30 and two threads
        // gives min(10, 15) = 10.
        final int currentSendBurst = Math.min(optimalSendBurst, (actualCapacity / currentNumberOfTransferThreads));

        // collect a burst of packets from the transmit queue
        ByteBufferResource request = null;

        // wait for a packet
        try
          {
          // An interrupt here clears the thread's interrupt flag, so the loop ends only if the
          // state has become CLOSED.
          request = clientTransmitQueue.poll(waitInterval, TimeUnit.MILLISECONDS);
          }
        catch (InterruptedException discard)
          {
          // restart the threads loop
          continue mainLoop;
          }

        // got a packet
        if (request != null)
          {
          // collect packets
          final long startOfPoll = System.currentTimeMillis();
          packetsToSend.add(request);
          totalBytesToSend += request.getContentLength();

          // Keeps gathering until the burst is full, the queue stays empty for 500 ms, or 4
          // seconds have passed since the first packet.
          collectingLoop: while (packetsToSend.size() < currentSendBurst && (System.currentTimeMillis() - startOfPoll) < 4000)
            {
            touchLastAccessTime();
            request = clientTransmitQueue.poll(500, TimeUnit.MILLISECONDS);
            if (request == null)
              break collectingLoop;

            packetsToSend.add(request);
            totalBytesToSend += request.getContentLength();
            }
          }

        final int toSend = packetsToSend.size();
        // 28 covers the two 2-byte burst count packets and the session packet's framing; each data
        // packet adds 8 framing bytes.
        final int requestOverhead = 28 + ServerConnectionService.SESSION_ID_LENGTH + (8 * packetsToSend.size());

        // make sure we have enough capacity
        requiredCapacity = (optimalReceiveBurst * currentNumberOfTransferThreads);
        resourcePool.ensureCapacity(requiredCapacity + MAX_SEND_BACKLOG);
        // MAX_SEND_BACKLOG buffers stay reserved for writers; e.g. 50 free leaves 26, which two
        // threads split into 13 each, and the floor of 1 keeps receiving possible.
        actualCapacity = resourcePool.getFreeCount() - MAX_SEND_BACKLOG;
        if (actualCapacity < 1)
          actualCapacity = 1;

        final int currentReceiveBurst = Math.min(optimalReceiveBurst, (actualCapacity / currentNumberOfTransferThreads));

        // start the request building
        handler.prepareRequestHeader(requestOverhead + totalBytesToSend);

        // A request is the session id, the number of data packets sent, the number of packets the
        // server may return, then the data itself.
        tunnel.emitTunnelPacket(handler, 1, sessionId.getBytes(), ServerConnectionService.SESSION_ID_LENGTH, clientSequenceGenerator);
        tunnel.emitBurstPacket(handler, packetsToSend.size(), clientSequenceGenerator);
        tunnel.emitBurstPacket(handler, currentReceiveBurst, clientSequenceGenerator);

        // send the request
        for (final ByteBufferResource packetToSend : packetsToSend)
          {
          touchLastAccessTime();

          tunnel.emitTunnelPacket(handler, 2, packetToSend.getBuffer(), packetToSend.getContentLength(), clientSequenceGenerator);

          // return the buffer to the resource pool
          freeByteBuffer(packetToSend.getBuffer());
          }

        // Marked as the blocked thread while the request is sent and the response awaited, so
        // CLOSED can interrupt it; duration covers this whole exchange.
        decoderBlockedThread = Thread.currentThread();
        final long start = System.currentTimeMillis();
        handler.finishRequest();
        handler.acceptResponseHeader();
        final long end = System.currentTimeMillis();
        final long duration = (end - start);
        touchLastAccessTime();
        decoderBlockedThread = null;

        int packetReceivedCounter = 0;
        TunnelPacket packet = tunnel.readTunnelPacket(handler, 4);
        // The burst-count packet is queued too; the reader drops it because it is not type 2.
        clientReceiveQueue.put(packet);

        final int numberOfPacketsToReceive = Tunnel_V2.getValue(packet.getBuffer());

        while (packetReceivedCounter < numberOfPacketsToReceive)
          {
          touchLastAccessTime();
          final ByteBufferResource resource = allocateByteBuffer();
          // Each data packet lands in a pooled buffer that the reader frees once it has copied all
          // of it.
          packet = tunnel.readTunnelPacket(handler, 2, resource.getBuffer());
          clientReceiveQueue.put(packet);

          totalBytesReceived += packet.getSize();
          packetReceivedCounter++;
          }

        // how long the server spent reading the burst
        packet = tunnel.readTunnelPacket(handler, 6);
        clientReceiveQueue.put(packet);
        final int serverReadDuration = Tunnel_V2.getValue(packet.getBuffer());

        // calc the overheads
        final int responseOverhead = 10 + (8 * numberOfPacketsToReceive);
        final int totalOverhead = requestOverhead + responseOverhead;
        final int totalData = totalBytesToSend + totalBytesReceived;

        // got nothing to do + got nothing to receive
        if (toSend == 0 && numberOfPacketsToReceive == 0)
          {
          // mark the RTT
          long rtt = duration - serverReadDuration;

          // at least 1ms
          if (rtt < 1)
            rtt = 1;

          currentRtt += rtt;
          currentRtt /= 2;

          if (currentRtt > 0)
            {
            // Framing bytes per second over the averaged RTT, averaged with the previous value.
            linkspeed += (totalOverhead * 1000L) / currentRtt;
            linkspeed /= 2;
            }
          }

        // now work out the durations
        if (currentRtt > 0)
          {
          // Payload bytes of this exchange per second of averaged RTT, updated every pass whether
          // or not the link was idle.
          dataspeed += (totalData * 1000L) / currentRtt;
          dataspeed /= 2;
          }

        // output stats
        EventService.publishEvent(DataTransmissionRateInfo.class, "Session Id", sessionId, "Send burst", packetsToSend.size(), "Optimal send", currentSendBurst,
            "Total bytes sent", totalBytesToSend, "Receive burst", packetReceivedCounter, "Optimal receive", currentReceiveBurst, "Total bytes received",
            totalBytesReceived, "Duration", duration, "Current RTT", currentRtt, "Link speed", dataspeed, "Threads ", currentNumberOfTransferThreads);

        // what do we do for sending burst patterns
        if (duration < 4000 && packetsToSend.size() >= optimalSendBurst)
          {
          optimalSendBurst += 5;

          if (duration < 1000)
            optimalSendBurst += 20;

          if (optimalSendBurst > 8192)
            optimalSendBurst = 8192;
          }

        // ramp down if waayyy bigger than we want
        if (duration > 5500 && optimalSendBurst > 1)
          {
          optimalSendBurst -= 10;

          if (duration > 8000)
            {
            optimalSendBurst -= 100;
            }

          if (optimalSendBurst <= 0)
            optimalSendBurst = 1;
          }

        // what do we do for reply burst patterns
        if (numberOfPacketsToReceive > 0)
          {
          waitInterval = 0;

          // adjust optimal receive
          if (duration < 2000 && numberOfPacketsToReceive >= optimalReceiveBurst)
            {
            optimalReceiveBurst += 5;

            if (duration < 1000)
              {
              optimalReceiveBurst += 20;

              if (duration < 500)
                optimalReceiveBurst += 100;
              }

            if (optimalReceiveBurst > 8192)
              optimalReceiveBurst = 8192;
            }

          // ramp down if waayyy bigger than we want
          if (duration > 5500 && optimalReceiveBurst > 1)
            {
            optimalReceiveBurst -= 10;

            if (duration > 8000)
              optimalReceiveBurst -= 100;

            if (optimalReceiveBurst <= 0)
              optimalReceiveBurst = 1;
            }
          }
        else
          {
          // we got nothing to receive so increase our wait interval
          if (waitInterval < 2000)
            waitInterval += 100;
          }

        // add more threads if we got spare time
        if (numberOfPacketsToReceive > 10 && duration < (15000 / currentNumberOfTransferThreads) && currentNumberOfTransferThreads <= (currentRtt / 50))
          {
          // half the size of the block
          optimalReceiveBurst /= 2;

          // Each extra thread gets its own handler for the same peer and session, while sharing
          // the queues, pool and sequence generator.
          final ClientProtocolHandler subsequentClient = getClientProtocolHandler();
          subsequentClient.setPeer(getPeerHost(), getPeerPort());
          subsequentClient.setSessionId(sessionId);

          EventService.publishEvent(ProtocolConnectionCreated.class, getPeerHost(), getPeerPort(), sessionId);

          final Thread more = new Thread("Synchronous client transfer thread " + (++currentNumberOfTransferThreads) + ": " + getSessionId())
          {
            public void run()
            {
            EventService.publishEvent(ThreadStarted.class, Thread.currentThread().getName());
            synchronousClientTransferThread(subsequentClient);
            EventService.publishEvent(ThreadFinished.class, Thread.currentThread().getName());
            }
          };

          // Daemon threads do not keep the JVM alive when only they remain.
          more.setDaemon(true);
          synchronousClientTransferThreads.add(more);
          more.start();
          }

        packetsToSend.clear();
        }
      }
    catch (InterruptedException t)
      {
      // An interrupt while collecting or reading ends the connection.
      terminate();
      }
    catch (IOException t)
      {
      // allow the decoding thread to take this onboard
      synchronousClientException = t;
      }
    catch (Throwable t)
      {
      EventService.publishEvent(DebugInfoEvent.class, Thread.currentThread().getName(), "terminating cause", t);
      terminate();
      }
    }

  /**
   * Counts the first transfer thread; it only grows, and the burst calculations divide by it.
   */
  int currentNumberOfTransferThreads = 1;

  public void terminate()
    {
    // Listeners get the CLOSED change before the list is cleared; later calls change nothing, as
    // CLOSED is final.
    setState(State.CLOSED);
    propertyChangeListeners.clear();
    }

  public State getState()
    {
    return state;
    }

  protected void setState(final State newState)
    {
    // CLOSED is terminal: once reached no further change is made or announced, and setting the
    // current state again does nothing.
    if (newState != state && state != State.CLOSED)
      {
      final State oldState = state;

      state = newState;
      touchLastAccessTime();

      switch (state)
        {
        case CLOSED:
          EventService.publishEvent(ProtocolConnectionTermination.class);

          // shut down the threads
          if (isSynchronous() && synchronousClientTransferThreads != null)
            {
            for (final Thread thread : synchronousClientTransferThreads)
              {
              // Interrupting the threads breaks their waits on the queues and handlers so their
              // loops can see CLOSED.
              thread.interrupt();
              }
            synchronousClientTransferThreads.clear();
            }

          // kill off the decoding thread
            {
            // Copied locally because the reading or transfer thread may set the field to null at
            // the same moment.
            final Thread blocker = decoderBlockedThread;
            if (blocker != null)
              blocker.interrupt();
            }

          // return the resource pool
          if (poolService != null)
            poolService.releaseResourcePool(resourcePool);

          // shut server down properly
          if (serverProtocolHandler != null)
            {
            serverProtocolHandler.close();
            }
          break;

        default:
          break;
        }

      // Published and sent to listeners only after the CLOSED cleanup, so listeners see the state
      // already applied.
      EventService.publishEvent(ProtocolStateChanged.class, this, oldState, newState);
      final PropertyChangeEvent evt = new PropertyChangeEvent(this, "state", oldState, newState);
      propertyChanged(evt);
      }
    }

  public ProtocolConnection_V2()
    {
    propertyChangeListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
    }

  public void addPropertyChangeListener(final PropertyChangeListener listener)
    {
    propertyChangeListeners.add(listener);
    }

  public void removePropertyChangeListener(final PropertyChangeListener listener)
    {
    propertyChangeListeners.remove(listener);
    }

  protected void propertyChanged(final PropertyChangeEvent evt)
    {
    // The copy-on-write list iterates a snapshot, so listeners added or removed during dispatch do
    // not disturb the loop.
    for (final PropertyChangeListener l : propertyChangeListeners)
      l.propertyChange(evt);
    }

  public boolean isClient()
    {
    return client;
    }

  public void setClient(final boolean client)
    {
    this.client = client;
    }

  public String getSessionId()
    {
    return sessionId;
    }

  protected void setSessionId(final String sessionId)
    {
    this.sessionId = sessionId;
    }

  public String getPeerHost()
    {
    return peerHost;
    }

  public void setPeerHost(final String peerHost)
    {
    this.peerHost = peerHost;
    }

  public int getPeerPort()
    {
    return peerPort;
    }

  public void setPeerPort(final int peerPort)
    {
    this.peerPort = peerPort;
    }

  public long getTotalBytesSent()
    {
    final long bytes = 0;
    return bytes;
    }

  public long getCurrentTransferRate()
    {
    final long rate = 0;
    return rate;
    }

  public long getLastAccessTime()
    {
    return lastAccessTime;
    }

  protected void touchLastAccessTime()
    {
    lastAccessTime = System.currentTimeMillis();
    }

  public String toString()
    {
    // A null host is shown as "local pc"; setupClient uses this text as part of the pool name.
    return getClass().getSimpleName() + " connection to " + (((peerHost == null) ? "local pc" : peerHost) + ":" + peerPort);
    }

  /**
   * Returning true switches on the queued multi-threaded client path and the same-request reply on
   * the server; here it is always false.
   */
  protected boolean isSynchronous()
    {
    return false;
    }

  public InetAddress getLocalInetAddress()
    {
    // Null on the server side or before setupClient has created the client handler.
    if (clientProtocolHandler != null)
      return clientProtocolHandler.getLocalInetAddress();

    return null;
    }
  }
