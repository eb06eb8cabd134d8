package com.talveno.mobilize.ddsclient.core.message;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the response items and their ids returned by dds for a command.
 */
public class DdsResponse {
	private List<String> ddsResponseItems;
	private List<Long> itemIds;
	
	private String ddsCmd;
	
	/**
	 * @param ddsCmd
	 */
	public DdsResponse(String ddsCmd) {
		this.ddsCmd = ddsCmd;
	}
	
	/**
	 * Null until setDdsResponseItems has run.
	 */
	public List<String> getResponseItems(){
		return ddsResponseItems;
	}
	
	public List<Long> getResponseItemIds(){
		return itemIds;
	}
	
	/**
	 * get the command associated with this dds response
	 * @return the ddsCmd
	 */
	public String getDdsCmd() {
		return ddsCmd;
	}
	
	/**
	 * sets the response items and their ids from the parsed dds messages.
	 * @param parsedOriginalDdsMsgItems
	 * @throws DdsClientException
	 */
	public void setDdsResponseItems(List<Map<String,String>> parsedOriginalDdsMsgItems) throws DdsClientException{
		// Replaces any earlier content; the two lists stay index-aligned, with one id per item.
		this.ddsResponseItems = new ArrayList<String>();
		this.itemIds = new ArrayList<Long>();
		
		for(Map<String, String> parsedOriginalDdsMsgItem: parsedOriginalDdsMsgItems){
			addResponseItem(parsedOriginalDdsMsgItem);	
		}
	}

	/**
	 * @param parsedOriginalDdsMsgItem contains all  message parameters and their values.
	 * @throws DdsClientException
	 */
	void addResponseItem(Map<String, String> parsedOriginalDdsMsgItem) throws DdsClientException {
		String responseItem = null;
		long responseItemId = 0;
		
		// A "_mid" entry marks a parameterized message; a non-numeric value throws
		// NumberFormatException.
		String strItemId = parsedOriginalDdsMsgItem.get("_mid");
		if(strItemId != null){
			responseItemId = Long.parseLong(strItemId);
			// this is a parameterized message. get the format from the pool.
			String parameterizedMessage = DdsParameterizedMessagePool.instance().getMessage(responseItemId);
			// we now have to replace each of the message parameters by its value. that is found between two '%'
			responseItem = replaceParameters(parameterizedMessage, parsedOriginalDdsMsgItem);
			
		} else {
			// Id 0 marks a plain message; if "_simpleMsg" is absent, a null item is added.
			responseItemId = 0;
			 //get the msg
			responseItem = parsedOriginalDdsMsgItem.get("_simpleMsg");
			if(responseItem != null) responseItem = responseItem.trim();
		}
		// add the new item to the list of response items
		ddsResponseItems.add(responseItem);
		itemIds.add(responseItemId);
	}
	
	/**
	 * @see com.talveno.mobilize.ddsclient.core.message.DdsParameterizedMessagePool
	 * @param parameterizedMessage The original message with parameters delimited by '%' where the values should be placed
	 * @param ddsResponse the values to replace the params of the original message
	 */
	public static String replaceParameters(String parameterizedMessage, Map<String,String> ddsResponse) throws DdsClientException{
		DCLogger.debug(DdsResponse.class, "replacing the parameters in the parameterized message: "+parameterizedMessage+
				" DdsResponse: "+ddsResponse);
		StringBuffer sbResult = new StringBuffer();
		// A placeholder is word characters between percent signs; "%%" also matches, with an empty
		// name.
		String reg = "%(\\w*)%";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(parameterizedMessage);
		String ddsParamElement;
		int start;
		int end;
		String value;
		int index = 0;
		while(m.find()){
			start = m.start(0);
			end = m.end(0);
			ddsParamElement = parameterizedMessage.substring(start+1, end-1);
			// A name missing from the map is written as the text "null". Example: "Copied %n%
			// files" with n=3 gives "Copied 3 files".
			value = ddsResponse.get(ddsParamElement);
			sbResult.append(parameterizedMessage.substring(index, start));
			sbResult.append(value);
			
			index = end;
		}
		// Text after the last placeholder, or the whole message if there are none, is copied
		// unchanged.
		sbResult.append(parameterizedMessage.substring(index, parameterizedMessage.length()));
		
		String fineMessage = sbResult.toString();
		DCLogger.debug(DdsResponse.class, "after replacement: "+fineMessage);
		return fineMessage;
	}
	
	@Override
	public String toString(){
		StringBuffer sbItems = new StringBuffer("DdsResponse=\n");
		
		int index = 0;
		long itemId;
		Iterator<String> itItems = ddsResponseItems.iterator();
		while(itItems.hasNext()){
			index++;
			// index is already incremented, so index-1 is the position of the item being read.
			itemId = itemIds.get(index-1);
			sbItems.append("item"+index+": id="+itemId+", content="+itItems.next());
			sbItems.append("\n");
		}
		// Drops the final newline; with no items this trims the header's own newline.
		sbItems.deleteCharAt(sbItems.length()-1);
		
		return sbItems.toString();
	}
}
