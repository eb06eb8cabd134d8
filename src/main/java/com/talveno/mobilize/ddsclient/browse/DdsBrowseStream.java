/*
 * Reads browse replies from the underlying connection in two layers. readSingleResponseItem keeps
 * reading until its text holds the inherited SINGLEMESSAGEEND marker. readBrowseResponse keeps
 * collecting such items until one holds the dds_pc exit-code line or the mid=9002 marker. The
 * pieces are concatenated unchanged, so markers and line breaks reach the parser in
 * DdsBrowseMessage. Reads use the inherited timeoutInMS, and any IOException during a read is
 * reported as a TimeoutException.
 */
package com.talveno.mobilize.ddsclient.browse;

import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.core.DdsStream;
import com.talveno.mobilize.ddsclient.core.exception.TimeoutException;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.io.IOException;

import org.apache.log4j.Level;

public class DdsBrowseStream extends DdsStream {
    /**
     * Unlike the constant in DdsBrowseMessage, this one includes "Exit code", so an exit-code line
     * with any code ends a reply.
     */
    private static final String PC_EXIT_CODE = "dds_pc: Exit code";

    public DdsBrowseStream(Stream stream) {
        super(stream);
    }

    public String readResponse() throws Exception {
        return readSingleResponseItem(false);
    }

    public String readBrowseResponse(boolean useUtf8Decoding) throws Exception {
        StringBuilder sBuffer = new StringBuilder();
        boolean bRecievedEntireResponse = false;
        // loop the read stream until it reaches the end of entire response
        while (!bRecievedEntireResponse) {
            String oneResponsePiece = readSingleResponseItem(useUtf8Decoding);
            sBuffer.append(oneResponsePiece);

            // the last piece contains the "dds_pc: Exit code" line or an invalid-user error
            bRecievedEntireResponse = hasReachedEntireResponseEnd(oneResponsePiece);
            oneResponsePiece = null;
        }
        return sBuffer.toString();
    }

    @Override
    public boolean hasReachedEntireResponseEnd(String strResponse) {
        boolean bReachedEntireResponseEnd = strResponse.indexOf(PC_EXIT_CODE) > -1;
        if (!bReachedEntireResponseEnd) {
            bReachedEntireResponseEnd = strResponse.indexOf("mid=9002") != -1;
        }

        return bReachedEntireResponseEnd;
    }

    /**
     * Each read result is appended and the whole buffer is checked again, so a marker split across
     * two reads is still found.
     */
    protected String readSingleResponseItem(boolean useUtf8Decoding) throws Exception {
        boolean bReachedSingleMessageEnd = false;
        String sResp;
        StringBuilder utfResponse = new StringBuilder();
        try {
            while (!bReachedSingleMessageEnd) {
                sResp = stream.read(timeoutInMS, useUtf8Decoding);
                utfResponse.append(sResp);
                if (DCLogger.isEnabledFor(Level.TRACE)) {
                    DCLogger.trace(getClass(), "DdsStream Read Response - " + utfResponse);
                }
                bReachedSingleMessageEnd = hasReachedSingleMessageEnd(utfResponse.toString());
            }

            if (DCLogger.isEnabledFor(Level.TRACE)) {
                DCLogger.trace(getClass(), "DdsStream Read Received - " + utfResponse);
            }
        } catch (IOException exception) {
            throw new TimeoutException("DdsStream Read timeout waiting for response (ms) " + timeoutInMS);
        }
        return utfResponse.toString();
    }

    protected boolean hasReachedSingleMessageEnd(String strResponse) {
        return strResponse.indexOf(SINGLEMESSAGEEND) != -1;
    }

}
