package com.talveno.mobilize.ddsclient.core;

import com.talveno.mobilize.ddsclient.connection.Stream;

/**
 * <code>DdsServiceConnectStream</code> is a serviceConnect stream to DDS
 * with method to write DDS commands and read the responses from DDS.
 */
public class DdsServiceConnectStream extends DdsStream{
    public static String PORTCONNECTOK="portconnect-ok";

    /**
     * Constructor
     * @param stream Stream to DDS
     */
    public DdsServiceConnectStream(Stream stream){
        super(stream);
    }

    @Override
    /**
     * Function to check if the response is final
     * @param String Response from DDS
     * @returns true if the response is final, false otherwise
     */
    public boolean hasReachedEntireResponseEnd(String strResponse){
        boolean bDone = strResponse.startsWith(PORTCONNECTOK);
        if(!bDone){
            bDone = super.hasReachedEntireResponseEnd(strResponse);
        }
        return bDone;
    }
}
