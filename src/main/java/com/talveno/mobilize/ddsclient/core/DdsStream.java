package com.talveno.mobilize.ddsclient.core;

import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.messagehandler.SpecialMessageHandler;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * <code>DdsStream</code> is a stream to DDS
 * with method to write DDS commands and read the responses from DDS.
 */
public class DdsStream {

    //message terminator: terminate an entire response to a command.
    public static String RESPONSETERMINATOR = new String(new char[]{27});
    protected static String PCCOMMANDFAIL = "dds_pc:";

    //message end: terminate one message of multiple multi-messages in a response to a command.
    protected static String SINGLEMESSAGEEND = "\n";
    protected Stream stream;
    protected int timeoutInMS = 0;

    //handler interface to handle some special type of messages; So outsides can add, i.e, relay connections history message
    protected List<SpecialMessageHandler> messageHandlers = null;

    /**
     * Constructor
     *
     * @param stream - DDS stream
     */
    public DdsStream(Stream stream) {
        this.stream = stream;
    }

    /**
     * Sets the timeout for write/read of a stream
     *
     * @param msTimeout - timeout in milliseconds
     */
    public void setTimeout(int msTimeout) {
        timeoutInMS = msTimeout;
    }

    /**
     * Returns the timeout for write/read of a stream
     *
     * @return timeout in milliseconds
     */
    public int getTimeout() {
        return timeoutInMS;
    }

    /**
     * Adds a handler for special response messages
     *
     * @param specialMsgHandler - special messages handler
     */
    public void addSpecialMessageHandler(SpecialMessageHandler specialMsgHandler) {
        if (messageHandlers == null) {
            messageHandlers = new ArrayList<SpecialMessageHandler>();
        }
        messageHandlers.add(specialMsgHandler);
    }

    /**
     * Removes a handler for special response messages
     *
     * @param specialMsgHandler - special messages handler
     */
    public void removeSpecialMessageHandler(SpecialMessageHandler specialMsgHandler) {
        if (messageHandlers != null) {
            messageHandlers.remove(specialMsgHandler);
        }
    }

    /**
     * Writes a DDS commands to the Stream
     *
     * @param ddsCmd - dds command to write
     * @throws Exception
     */
    public void writeDdsCmd(String ddsCmd) throws Exception {
        this.stream.print(ddsCmd);
        if (DCLogger.isEnabledFor(Level.TRACE)) DCLogger.trace(this.getClass(), "DdsStream write: " + ddsCmd);
    }

    /**
     * Read a line from the stream and throws an exception if it doesn't match
     * the expected value
     *
     * @param value - Expected value to compare
     * @return - The line read
     * @throws Exception
     */
    public String expect(String value) throws Exception {
        String response = this.readLine();
        if (DCLogger.isEnabledFor(Level.TRACE))
            DCLogger.trace(this.getClass(), "DdsStream expect: response =" + response + " , expected value = " + value);
        this.stream.expectMatch(value, response);
        return response;
    }

    /**
     * Reads a line from the stream
     *
     * @return - The line read
     * @throws Exception
     */
    public String readLine() throws Exception {

        Map<String, String> map = this.readMessage();
        String sNormalMessage = map.get("_simpleMsg");
        if (sNormalMessage == null) {
            throw new DdsClientException("Read Line multi-response exception");
        }
        if (DCLogger.isEnabledFor(Level.TRACE)) DCLogger.trace(this.getClass(), "DdsStream readLine: " + sNormalMessage);
        return sNormalMessage;

    }

    /**
     * Checks for a response ending character from the stream
     *
     * @param map - read message
     * @return true, if entire response has ended, false, otherwise
     */
    public boolean hasReachedEntireResponseEnd(Map<String, String> map) {

        String sNormalMessage = map.get("_simpleMsg");
        if (sNormalMessage == null) return false;

        return hasReachedEntireResponseEnd(sNormalMessage);

    }

    /**
     * Checks for a response ending character from the stream
     *
     * @param strResponse - read message
     * @return true, if entire response has ended, false, otherwise
     */
    public boolean hasReachedEntireResponseEnd(String strResponse) {
        boolean bRecievedEntireResponse = strResponse.startsWith(RESPONSETERMINATOR);

        if (!bRecievedEntireResponse) {
            bRecievedEntireResponse = strResponse.startsWith(PCCOMMANDFAIL);
        }
        if (!bRecievedEntireResponse) {
            bRecievedEntireResponse = strResponse.indexOf("mid=9159") != -1;
        }
        if (!bRecievedEntireResponse) {
            bRecievedEntireResponse = strResponse.trim().equals("portconnect ok");
        }
        if (!bRecievedEntireResponse) {
            bRecievedEntireResponse = strResponse.indexOf("mid=9133") != -1;
        }
        if (!bRecievedEntireResponse) {
            bRecievedEntireResponse = strResponse.indexOf("mid=60122") != -1;
        }

        DCLogger.trace(this.getClass(), "bRecievedEntireResponse=" + bRecievedEntireResponse);
        return bRecievedEntireResponse;
    }

    /**
     * Reads the next message from the stream and passes it to the special message handlers
     *
     * @return - the next message as a map
     * @throws Exception
     */
    public Map<String, String> readMessage() throws Exception {

        Map<String, String> map = null;
        try {
            map = this.stream.readMsg();
        }
        catch (Exception exception) {
            DCLogger.error(this.getClass(), "DdsStream Read Message Exception", exception);
            throw new DdsClientException("DdsStream Read Message Exception");
        }

        //handler extra processment
        if (messageHandlers != null) {
            for (SpecialMessageHandler handler : messageHandlers) {
                handler.process(map);
            }
        }

        return map;
    }
}
