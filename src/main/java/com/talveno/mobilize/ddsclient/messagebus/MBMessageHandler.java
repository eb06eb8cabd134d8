/*
 * Callbacks a MessageBusClient is given through setMessageHandler, covering events, commands,
 * command responses, peer arrivals and departures, end-of-history markers and connection loss;
 * each may throw any exception.
 */
package com.talveno.mobilize.ddsclient.messagebus;

public interface MBMessageHandler {

    void processDdsEvent(DdsEvent event) throws Exception;

    void processDdsCommand(DdsCommand command) throws Exception;

    void processDdsCommandResponse(DdsCommandResponse ddsCommandResponse) throws Exception;
 
    void peerPresent(MBPresence presence) throws Exception;

    void peerDropped(MBPresence presence) throws Exception;

    void connectionLost(MessageBusClient mbtoLostConnection) throws Exception;

    void processDdsEOH(DdsEoh eoh) throws Exception;
}
