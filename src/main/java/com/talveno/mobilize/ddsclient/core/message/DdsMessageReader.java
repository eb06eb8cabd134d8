/*
 * Reads one complete DDS response from a DdsStream into a list of parsed key/value maps.
 * readEntireResponse calls readMessage until hasReachedEntireResponseEnd reports the response is
 * complete. It drops protocol items whose _simpleMsg starts with DdsStream.RESPONSETERMINATOR or
 * ENDOFQUERY, and keeps maps that have no _simpleMsg.
 */
package com.talveno.mobilize.ddsclient.core.message;

import com.talveno.mobilize.ddsclient.core.DdsStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DdsMessageReader {
	protected static String ENDOFQUERY = "End of query response";
	
	private DdsStream ddsStream;
	
	/**
	 * @param stream
	 */
	public DdsMessageReader(DdsStream stream) {
		this.ddsStream = stream;
		this.ddsStream.setTimeout(ddsStream.getTimeout());
	}
	
	public void setDdsPcResponseTimeoutInMS(int timeoutInMS){
		this.ddsStream.setTimeout(timeoutInMS);
	}
	/**
	 * @return the response messages.
	 * @throws Exception if a read error occurs.
	 */
	public List<Map<String,String>> readEntireResponse() throws Exception{
		List<Map<String,String>> responseItems = new ArrayList<Map<String,String>>();
		
		boolean bRecievedEntireResponse = false;
		while(!bRecievedEntireResponse){
			Map<String,String> map = ddsStream.readMessage();
			// The end test runs before filtering, so the message that closes the response still
			// stops the loop even when it is dropped as a protocol item.
			bRecievedEntireResponse = ddsStream.hasReachedEntireResponseEnd(map);
			if(!protocolMessageResponseItem(map)){
				responseItems.add(map);
			}
		}
		return responseItems;
	}

	private boolean protocolMessageResponseItem(Map<String,String> map){
		boolean bProtocolMessage = false;
		String value = map.get("_simpleMsg");
		if(value != null){
			if(value.startsWith(DdsStream.RESPONSETERMINATOR)){
				bProtocolMessage = true;
			} else if(value.startsWith(ENDOFQUERY)){
				bProtocolMessage = true;
			}
		}
		return bProtocolMessage;
	}
}
