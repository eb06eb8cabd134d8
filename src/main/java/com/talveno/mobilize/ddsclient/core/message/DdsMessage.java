package com.talveno.mobilize.ddsclient.core.message;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.core.exception.InvalidUserDataException;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class DdsMessage {
	protected static String DONE = "done.";
	protected static String ENDQUERY = "end of query response";
	private List<String> responseItems = new ArrayList<String>();
	
	public abstract String getDdsCmd() throws DdsClientException;
	
	/**
	 * called by the DDS Client.
	 * @return List<String>: a list of the response returned from DDS to be returned to the user.
	 */
	public List<String> getResponse(){
		// Builds a new filtered list on each call; the stored items are left unchanged.
		return purgeSuccessResponses(responseItems);
    }
	
	/**
	 * @param ddsResponseItems the response items returned by DDS
	 * @param ddsResponseItemIds the id of each item; 0 if the dds response does not contain an id.
	 * @throws DdsClientException if an item is a negative response
	 */
	public void setDdsResponse(List<String> ddsResponseItems, List<Long> ddsResponseItemIds) throws DdsClientException{
		int index = 0;
		for(String ddsResponseItem: ddsResponseItems){
			// Items and ids are read in step, so the id list needs at least as many entries as the
			// item list or get throws.
			long ddsResponseItemId = ddsResponseItemIds.get(index);
			
			// Runs before filtering, so an error item throws even when filter would drop it; items
			// added before it stay in the list.
			checkNegativeDdsResponse(ddsResponseItem, ddsResponseItemId);
			
			String itemToBePassedToUser = filter(ddsResponseItem, ddsResponseItemId);
			if(itemToBePassedToUser != null){
				responseItems.add(itemToBePassedToUser);
			}
			index++;
		}
	}
	
	/**
	 * @param responseItem
	 */
	protected void addResponItem(String responseItem){
		responseItems.add(responseItem);
	}
	
	/**
	 * filter the specified response message.
	 * 
	 * @param responseItem
	 * @return null if the message should not be passed to user. modified message if it should be passed to user.
	 */
	protected String filter(String responseItem, long responseItemId){
		String usedResponseItem = responseItem;
    	
    	// An id of 0 marks an item without a parameterized id.
    	if(responseItem.length()==0 || (responseItemId==0 && responseItem.indexOf("Admin for the 'Talveno Process Control Service'") != -1)){
    		// empty items and the "Admin for the 'Talveno Process Control Service'" message without an id
    		// are not passed to the user.
    		usedResponseItem = null;
    	} else {
    		// The match ignores case and can fall anywhere in the text, so any item containing
    		// "done." becomes exactly "Done.".
    		if(usedResponseItem.toLowerCase().indexOf(DONE) != -1){
    			//filter out any "Done. (2)" message.
    			usedResponseItem = "Done.";
    		}
    	}
		return usedResponseItem;
	}
	
	/**
	 * removes the "Done." and "End of query response" items.
	 * @param responseItems: list<String>
	 * @return modified list<String>
	 */
	protected List<String> purgeSuccessResponses(List<String> responseItems){
		List<String> retList = new ArrayList<String>();
		for(String response: responseItems){
			// Compared ignoring case, so the "Done." set by filter and "End of query response"
			// both match the lowercase constants.
			if(!response.equalsIgnoreCase(DONE) && !response.equalsIgnoreCase(ENDQUERY)){
				retList.add(response);
			}
		}
		return retList;
	}
	
	/**
	 * throws an exception if the specified response item is a negative dds response.
	 */
	protected void checkNegativeDdsResponse(String responseItem, long responseItemId) throws DdsClientException {
		//ignore case comparaison cause some items start like this: Invalid Start Command: reset
		String lowerResponseItem = responseItem.toLowerCase();
		// Order matters: these specific prefixes must be tested before the broad "invalid" and
		// "not found" substring test below, which would otherwise catch them first.
		if(lowerResponseItem.startsWith("invalid administration command")){
			String errorMessage = responseItem+": "+getDdsCmd();
			DCLogger.error(getClass(), errorMessage);
			DdsClientException ex = new DdsClientException(errorMessage);
			throw ex;
			
		} else if(lowerResponseItem.startsWith("invalid set command")){
			DCLogger.warning(getClass(), responseItem);
			InvalidUserDataException ex = new InvalidUserDataException(responseItem+": "+getDdsCmd());
			throw ex;
			
		}else if(lowerResponseItem.startsWith("matching grant not found")){
			//no exception for this message.
			return;
			
		} else if( lowerResponseItem.indexOf("invalid")!=-1
				|| lowerResponseItem.indexOf("unrecognized")!=-1
				|| lowerResponseItem.indexOf("not found")!=-1){
			
    		// Substring match with case ignored, so any item merely containing one of these words
    		// is rejected.
    		DCLogger.warning(getClass(), responseItem);
    		InvalidUserDataException ex = new InvalidUserDataException(responseItem);
    		throw ex;
		} else if( responseItemId==6218 
				|| lowerResponseItem.equals("there is a gap in the trust chain for the specified certificate.")){
			
			// Id 6218 is rejected whatever its text; the trust-chain sentence is rejected only on
			// an exact match, ignoring case.
			DCLogger.warning(getClass(), responseItem);
    		InvalidUserDataException ex = new InvalidUserDataException(responseItem);
    		throw ex;
		}
	}
	
	@Override
	public String toString() {
		// If getDdsCmd fails, the header shows "null" instead of passing the exception on.
		String ddsCmd = null;
		try {
			ddsCmd = getDdsCmd();
		} catch (DdsClientException ex) {
			ex.printStackTrace();
		}
		StringBuffer sb = new StringBuffer("===response items to the user who passed cmd: "+ddsCmd+"===");
		
		int index = 0;
		for(String responseItem: responseItems){
			index++;
			sb.append("\nitem"+index+": "+responseItem);
		}
		
		return sb.toString();
	}
}
