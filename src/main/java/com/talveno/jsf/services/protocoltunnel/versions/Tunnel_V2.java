package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DataTransmission;
import com.talveno.jsf.services.event.events.UnexpectedPacketTypeReceived;
import com.talveno.jsf.services.protocoltunnel.handlers.TunnelInputStream;
import com.talveno.jsf.services.protocoltunnel.handlers.TunnelOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Speaks the tunnel framing: a 1 byte packet type, a 4 byte sequence number and a 3 byte payload
 * size, all big endian, then the payload. The byte counters are plain ints with no
 * synchronization.
 */
public class Tunnel_V2 {
	
	private int bytesUploaded;
	private int bytesDownloaded;

	private String peerHost;
	private int peerPort;
	
	public Tunnel_V2(String peerHost, int peerPort) {
		this.peerHost = peerHost;
		this.peerPort = peerPort;
	}

	/**
	 * Generate a burst packet (type 4) carrying the two byte burst size.
	 * 
	 * @param tunnelOutputStream
	 * @param packetSize
	 * @param seqgen
	 * @throws IOException
	 */
	public void emitBurstPacket(TunnelOutputStream tunnelOutputStream, int packetSize, TunnelPacketSequenceGenerator seqgen) throws IOException {
		// The burst size is cut to its low 16 bits, so only 0 to 65535 survives; 70000 goes out as
		// 4464.
		emitTunnelPacket(tunnelOutputStream, 4, makeTwoByteArray(packetSize), 2, seqgen);
	}
	
	/**
	 * Generate a tunnel packet and write it out to the output stream.
	 * @param tunnelOutputStream
	 * @param packetType
	 * @param srcbuf
	 * @param size
	 * @param seqgen
	 * @throws IOException
	 */
	public void emitTunnelPacket(TunnelOutputStream tunnelOutputStream, int packetType, byte[] srcbuf, int size, TunnelPacketSequenceGenerator seqgen) throws IOException {		
		// First, the packet type
		tunnelOutputStream.write(packetType);
		
		// 4 byte packet sequence number
		int transmitPacketSequenceNumber = seqgen.getNextSequenceNumber();
		// The sequence number is used even when the write below fails, so the next packet gets the
		// following number.
		byte[] sequence = makeQuadByteArray(transmitPacketSequenceNumber);

		// 3 byte packet size
		byte[] sizeinfo = makeThreeByteArray(size);

		// write the streams
		tunnelOutputStream.write(sequence);
		// This write order (type, sequence, size, payload) must match the read order in
		// readTunnelPacket.
		tunnelOutputStream.write(sizeinfo);
		// With a size of 0 no payload bytes are written from srcbuf.
		if ( size > 0 ) {
			tunnelOutputStream.write(srcbuf,0,size);
		}
		
		// Each packet costs 8 header bytes plus its payload, so a 100 byte payload adds 108.
		bytesUploaded += 8 + size;
		
		EventService.publishEvent
				(DataTransmission.class, 
				tunnelOutputStream,
				"TRANSMIT", 
				8+size,
				bytesUploaded,
				prettyPrint(packetType,srcbuf,size)
				);
	}
	
	/**
	 * Read one chunk of data from the tunnel stream
	 * 
	 * @param inputStream
	 * @param expectedPacketType
	 * @param buffer
	 * @return
	 * @throws IOException
	 */
	public TunnelPacket readTunnelPacket(InputStream inputStream, int expectedPacketType, byte[] buffer) throws IOException {
		// Read the first byte (the packet type)
		int packetType = inputStream.read();
		// Any mismatch, including the -1 that read() returns at end of stream, yields null. The
		// byte just read stays consumed.
		if ( expectedPacketType != packetType  ) {
			// send unexpected packet type event
			EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, peerPort, expectedPacketType, packetType);
			return null;
		}
		
		// Packet Type Read - Get the next 7 bytes (4 - sequence number / 3 - packet size)
		
		// 4 byte packet sequence number
		byte[] sequence = new byte[4];
		// 3 byte packet size
		byte[] sizeinfo = new byte[3];

		// A short read here is not checked, so a truncated header decodes whatever bytes arrived.
		_readBuffer(inputStream, sequence, sequence.length);		
		_readBuffer(inputStream, sizeinfo, sizeinfo.length);
		
		// Raw data received
		bytesDownloaded +=8;

		// initialize the TunnelPacket header info			
		TunnelPacket tunnelPacket = new TunnelPacket();
		tunnelPacket.setSequence(getValue(sequence));
		int length = getValue(sizeinfo);
		tunnelPacket.setSize(length);
		tunnelPacket.setBuffer(buffer);
		// The type is set before the null buffer check. With a null buffer the header alone is
		// returned and the payload bytes stay unread in the stream for the caller.
		tunnelPacket.setType((byte)packetType);
		
		// return if destination buffer is null
		if (buffer == null) return tunnelPacket;
		
		// Next, read the buffer (which should be sized correctly)
		int br = _readBuffer(inputStream, buffer, length);			
		// The 8 header bytes were counted above, so the event reports only payload bytes while the
		// total includes both.
		bytesDownloaded += br;
		
		EventService.publishEvent
				(DataTransmission.class, 
				inputStream,
				"RECEIVE", 
				br,
				bytesDownloaded,
				prettyPrint(packetType,buffer,br)
				);
		
		return tunnelPacket;
		
	}
	
	public TunnelPacket readTunnelPacket(TunnelInputStream tunnelInputStream, int expectedPacketType, byte[] buffer) throws IOException {
		// Read the first byte (the packet type)
		int packetType = tunnelInputStream.read();
		if ( expectedPacketType != packetType  ) {
			// send unexpected packet type event
			EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, peerPort, expectedPacketType, packetType);
			return null;
		}
		
		// Packet Type Read - Get the next 7 bytes (4 - sequence number / 3 - packet size)
		
		// 4 byte packet sequence number
		byte[] sequence = new byte[4];
		// 3 byte packet size
		byte[] sizeinfo = new byte[3];

		_readBuffer(tunnelInputStream, sequence, sequence.length);		
		_readBuffer(tunnelInputStream, sizeinfo, sizeinfo.length);
		
		// Raw data received
		bytesDownloaded +=8;

		// initialize the TunnelPacket header info			
		TunnelPacket tunnelPacket = new TunnelPacket();
		tunnelPacket.setSequence(getValue(sequence));
		int length = getValue(sizeinfo);
		tunnelPacket.setSize(length);
		tunnelPacket.setBuffer(buffer);
		tunnelPacket.setType((byte)packetType);
		
		// return if destination buffer is null
		if (buffer == null) return tunnelPacket;
		
		// Next, read the buffer (which should be sized correctly)
		int br = _readBuffer(tunnelInputStream, buffer, length);			
		bytesDownloaded += br;
		
		EventService.publishEvent
				(DataTransmission.class, 
				tunnelInputStream,
				"RECEIVE", 
				br,
				bytesDownloaded,
				prettyPrint(packetType,buffer,br)
				);
		
		return tunnelPacket;
		
	}
	
	/**
	 * Read one chunk of data from the tunnel stream
	 * 
	 * @param inputStream
	 * @param expectedPacketType
	 * @return
	 * @throws IOException
	 */
	public TunnelPacket readTunnelPacket(InputStream inputStream, int expectedPacketType) throws IOException {
		// Read the first byte (the packet type)
		int packetType = inputStream.read();
		if ( expectedPacketType != packetType ) {
			// send unexpected packet type event
			EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, peerPort, expectedPacketType, packetType);			
			return null;
		}
		
		// Packet Type Read - Get the next 7 bytes (4 - sequence number / 3 - packet size)
		
		// 4 byte packet sequence number
		byte[] sequence = new byte[4];
		// 3 byte packet size
		byte[] sizeinfo = new byte[3];

		_readBuffer(inputStream, sequence, sequence.length);		
		_readBuffer(inputStream, sizeinfo, sizeinfo.length);

		// initialize the TunnelPacket header info			
		TunnelPacket tunnelPacket = new TunnelPacket();
		tunnelPacket.setSequence(getValue(sequence));
		
		int length = getValue(sizeinfo);
		tunnelPacket.setSize(length);

		// Raw data received
		bytesDownloaded +=8;
		
		// Next, read the buffer (which should be sized correctly)
		byte[] buffer = new byte[length]; 
		tunnelPacket.setBuffer(buffer);
		
		tunnelPacket.setType((byte)packetType);
		
		int br = _readBuffer(inputStream, buffer, length);			
		bytesDownloaded += br;

		EventService.publishEvent
		(DataTransmission.class, 
		inputStream,
		"RECEIVE", 
		br,
		bytesDownloaded,
		prettyPrint(packetType,buffer,br)
		);		
		
		return tunnelPacket;
		
	}
		
	/**
	 * Read a set number of bytes from the specified stream into buffer
	 * 
	 * @param inputStream
	 * @param buffer
	 * @param length
	 * @throws IOException
	 */
	private int _readBuffer(InputStream inputStream, byte[] buffer, int length) throws IOException { 
		int count = 0;
		
		// This throws once the header has already been consumed, so the stream is left at the
		// start of the payload.
		if ( length > buffer.length ) {
			throw new IOException("Packet size " + length + " exceeds buffer size " + buffer.length);
		}
		
		if ( length > 0 ) {
			count = inputStream.read(buffer, 0, length);
		}
		
		// the read may have been interrupted; if so,
		// keep reading until the full length has been received

		if ( count < 0 ) count = 0;

		int br = 0;

		// Partial reads are repeated until length bytes arrive or read reports end of stream.
		while ( length <= buffer.length && count < length) {

			br = inputStream.read(buffer, count, length-count);
			if (br == -1) break;

			count += br;

		}
		// Can be less than length if the stream ended, and callers must check it.
		return count;
	}
	
	/**
	 * Read one chunk of data from the tunnel stream
	 * 
	 * @param inputStream
	 * @param expectedPacketType
	 * @return
	 * @throws IOException
	 */
	public TunnelPacket readTunnelPacketSlice(TunnelInputStream inputStream, int expectedPacketType) throws IOException {
		// Read the first byte (the packet type)
		int packetType = inputStream.read();
		if ( expectedPacketType != packetType  ) {
			// send unexpected packet type event
			EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, peerPort, expectedPacketType, packetType);
			return null;
		}
		
		// Packet Type Read - Get the next 7 bytes (4 - sequence number / 3 - packet size)
		
		byte[] sequence = new byte[4];
		byte[] sizeinfo = new byte[3];

		int seqRead = _readBuffer(inputStream, sequence, sequence.length);
		int sizeinfoRead = _readBuffer(inputStream, sizeinfo, sizeinfo.length);

		if ( seqRead >= sequence.length && sizeinfoRead < sizeinfo.length ) {
			throw new IOException("Stream ended while reading packet size");
		}
		
		TunnelPacket tunnelPacket = new TunnelPacket();
		tunnelPacket.setSequence(getValue(sequence));
		int packetReadBytes = getValue(sizeinfo);
		tunnelPacket.setSize(packetReadBytes);
		tunnelPacket.setType((byte)packetType);

		// Raw data received (header bytes)
		bytesDownloaded += 8;
		
		// get a slice on the packet
		ByteBuffer buffer = inputStream.readSlice(packetReadBytes);
		
		// The packet holds the slice itself, so the copy made below is used only for the event
		// text.
		tunnelPacket.setByteBuffer(buffer);
		
		// Increase total bytesDownloaded counter
		bytesDownloaded += buffer.remaining();
		
		byte[] buf = new byte[buffer.remaining()];
		buffer.mark();
		buffer.get(buf);
		// This returns the position to zero, so the packet's ByteBuffer and remaining() in the
		// event cover the whole slice again.
		buffer.rewind();
		
		EventService.publishEvent
				(DataTransmission.class, 
				inputStream,
				"RECEIVE", 
				buffer.remaining(),
				bytesDownloaded,
				prettyPrint(packetType,buf,buf.length)
				);
				
		return tunnelPacket;
		
	}

	/**
	 * Read one chunk of data from the tunnel stream
	 *
	 * @param inputStream
	 * @param expectedPacketType
	 * @return
	 * @throws IOException
	 */
	public TunnelPacket readTunnelPacket(TunnelInputStream inputStream, int expectedPacketType) throws IOException {
		// Read the first byte (the packet type)
		int packetType = inputStream.read();
		if ( expectedPacketType != packetType  ) {
			// send unexpected packet type event
			EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, peerPort, expectedPacketType, packetType);
			return null;
		}
		
		// Packet Type Read - Get the next 7 bytes (4 - sequence number / 3 - packet size)
		
		// 4 byte packet sequence number
		byte[] sequence = new byte[4];
		// 3 byte packet size
		byte[] sizeinfo = new byte[3];

		_readBuffer(inputStream, sequence, sequence.length);		
		_readBuffer(inputStream, sizeinfo, sizeinfo.length);

		// initialize the TunnelPacket header info			
		TunnelPacket tunnelPacket = new TunnelPacket();
		tunnelPacket.setSequence(getValue(sequence));
		
		int length = getValue(sizeinfo);
		tunnelPacket.setSize(length);

		// Raw data received
		bytesDownloaded +=8;
		
		// Next, read the buffer (which should be sized correctly)
		byte[] buffer = new byte[length]; 
		tunnelPacket.setBuffer(buffer);
		
		tunnelPacket.setType((byte)packetType);
		
		int br = _readBuffer(inputStream, buffer, length);			
		bytesDownloaded += br;

		EventService.publishEvent
		(DataTransmission.class, 
		inputStream,
		"RECEIVE", 
		br,
		bytesDownloaded,
		prettyPrint(packetType,buffer,br)
		);		
		
		return tunnelPacket;
		
	}
	/**
	 * Read a set number of bytes from the specified stream into buffer
	 * 
	 * @param inputStream
	 * @param buffer
	 * @param length
	 * @throws IOException
	 */
	private int _readBuffer(TunnelInputStream inputStream, byte[] buffer, int length) throws IOException { 
		int count = 0;
		
		if ( length > buffer.length ) {
			throw new IOException("Packet size " + length + " exceeds buffer size " + buffer.length);
		}
		
		if ( length > 0 ) {
			count = inputStream.read(buffer, 0, length);
		}
		
		// the read may have been interrupted; if so,
		// keep reading until the full length has been received

		int br = 0;

		while ( length <= buffer.length && count < length) {

			br = inputStream.read(buffer, count, length-count);
			if (br == -1) break;

			count += br;

		}
		return count;
	}
	

	public int getBytesUploaded() {
		return bytesUploaded;
	}

	public int getBytesDownloaded() {
		return bytesDownloaded;
	}
	
	public static byte[] makeTwoByteArray(int value) {
		byte[] buffer = new byte[2];

		// Big Endian Byte Order:  Byte  0 = Most significant byte
		int val = value;
		buffer[0] = (byte) ((val >> 8) % 256);  
		buffer[1] = (byte) (val % 256);         

		return buffer;
	}	
	
	/**
	 * Values above 0xFFFFFF lose their high bits. For example, 70000 (0x011170) becomes 0x01 0x11
	 * 0x70.
	 */
	public static byte[] makeThreeByteArray(int value) {
		byte[] buffer = new byte[3];

		// Big Endian Byte Order:  Byte  0 = Most significant byte
		int val = value;
		buffer[0] = (byte) ((val >> 16) % 256); 
		buffer[1] = (byte) ((val >> 8) % 256);  
		buffer[2] = (byte) (val % 256);         

		return buffer;
	}
	
	public static byte[] makeQuadByteArray(int value) {
		byte[] buffer = new byte[4];

		// Big Endian Byte Order:  Byte  0 = Most significant byte
		int val = value;
		// A byte cast keeps only the low 8 bits, so negative ints encode as their two's complement
		// bytes.
		buffer[0] = (byte)  (val >> 24)       ;
		buffer[1] = (byte) ((val >> 16) % 256); 
		buffer[2] = (byte) ((val >> 8) % 256);  
		buffer[3] = (byte) (val % 256);         

		return buffer;
	}
	
	/**
	 * Decodes big endian by array length, so the array must be exactly the field width; any other
	 * length gives -1.
	 */
	public static int getValue(byte[] buffer) {
		int val = -1;

		int numBytes = buffer.length;
		switch (numBytes) {
		case 1 :
			val = (buffer[0] & 0xFF);
			break;
		case 2 :
			val = (buffer[0] & 0xFF) * 256 + (buffer[1] & 0xFF);
			break;
		case 3 :
			val = (buffer[0] & 0xFF) * 65536 + (buffer[1] & 0xFF) * 256 + (buffer[2] & 0xFF);
			break;
		case 4 :
			// A high byte of 0x80 or more overflows to a negative int, which mirrors
			// makeQuadByteArray, so any int round trips.
			val = (buffer[0] & 0xFF) * 16777216 + (buffer[1] & 0xFF) * 65536 + (buffer[2] & 0xFF) * 256 + (buffer[3] & 0xFF);
			break;
		}

		return val;
	}
	
	/**
	 * Builds only the text logged with transmission events and is never used on the wire. Unknown
	 * types give an empty string.
	 */
	public static String prettyPrint(int packetType, byte[] data, int size) {
		StringBuilder str = new StringBuilder();
		
	    switch (packetType) {
	        case 5: // request version
	        	str.append("Tunnel Request Version: ");
	        	// Needs at least one byte of data.
	        	str.append(data[0]);
	        	break;
	        case 6: // stats duration
	        	str.append("Tunnel Stats Duration: ");
	        	str.append(getValue(data));
	        	break;
	        case 1: // open
	        	str.append("Tunnel Open: ");
	        	// Decodes the first size bytes with the platform default charset.
	        	str.append(new String(data, 0, size));
	        	break;
	        case 3: // close
	        	str.append("Tunnel Close: ");
	        	str.append(new String(data, 0, size));
	        	break;
	        case 4: // burst
	        	str.append("Tunnel Burst: ");
	        	str.append(getValue(data));
	        	break;
	        case 2: // data
	        	// NOTE: data may be larger than size, so only size bytes are printed
        		str.append("Tunnel Data: ");
	        	str.append("char='");
	        	int sizeToPrint = size;
	        	// At most 64 payload bytes are shown, however large the packet is.
	        	if (sizeToPrint > 64) sizeToPrint = 64;
	        	for (int i=0;i<sizeToPrint;i++) {
	        		int c = data[i];
	        		// Only 0x21 to 0x7E print as characters, so space and control bytes show as
	        		// '.'.
	        		str.append(c > 0x20 && c < 127 ? (char)c : '.');
	        	}
	        	str.append("' hex='");
	        	for (int i=0;i<sizeToPrint;i++) {
	        		int c = data[i] & 0xFF;
	        		str.append(String.format("%02x", c));
	        	}
	        	str.append("'");
	        	break;
	        default:
	    }
	    
	    return str.toString();
	}


}
