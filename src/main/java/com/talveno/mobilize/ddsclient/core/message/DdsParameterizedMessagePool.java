package com.talveno.mobilize.ddsclient.core.message;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;
import com.talveno.mobilize.ddsclient.util.DCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 
 * This class maps message ids to their corresponding messages. This is accomplished by loading the parametrized 
 * messages from the dds_englmsg.dcf file. There should be only one instance of this class so that the pool of parameterized
 * messages is accessed from a single source. Use DdsParameterizedMessagePool.instance() to get access to it.
 */
public class DdsParameterizedMessagePool {
	private static final String MessageFileName = "dds_englmsg.dcf";
	
	private Map<Long,String> parameterizedMesages;
	/**
	 * Built eagerly when the class loads, so the message file is read once for the whole process.
	 */
	private static DdsParameterizedMessagePool instance = new DdsParameterizedMessagePool();
	
    /**
     * the default and only constructor
     */
    private DdsParameterizedMessagePool() {
        initializeMessagePool();
    }
    
    /**
     * returns the single instance of this class
     * @return DdsParameterizedMessagePool
     */
    public static DdsParameterizedMessagePool instance() {
        return instance;
    }
    
    /**
     * initializes the pool of parameterized messages
     */
    private void initializeMessagePool(){
        parameterizedMesages = new HashMap<Long,String>();
        // An IOException is only logged; the pool keeps whatever was loaded so far, and lookups of
        // absent ids then throw.
        try {
            loadMessages();
        } catch (IOException ex) {
            String errorMessage = "error when loading the parameterized message pool.";
            DCLogger.error(this.getClass(), errorMessage, ex);
        }
    }
    
    /**
     * @param id the id of the parametrized message to retrieve from the pool 
     * @return String the message conresponding to id.
     * @throws DdsClientException if the id is not found.
     */
    public String getMessage(long id) throws DdsClientException{
    	String message = parameterizedMesages.get(id);
    	// Absent ids throw instead of returning null, and each miss is logged at error level.
    	if (message == null){
            String errorMessage = "Could not find the message in the message pool with the id: "+id;
    		DdsClientException dcEx = new DdsClientException(errorMessage);
            DCLogger.error(this.getClass(), errorMessage, dcEx);
            throw dcEx;
    	}
    	return message;
    }
    
    /**
     * load the parameterized messages from the dds message file
     * @throws IOException */
    private void loadMessages() throws IOException{
    	// Read from the classpath next to this class, decoded with the platform default charset.
    	InputStream is = this.getClass().getResourceAsStream("/com/talveno/mobilize/ddsclient/core/message/"+MessageFileName);
    	BufferedReader br = null;
        try {
			// first load the messages from the dds message file
			br = new BufferedReader(new InputStreamReader(is));
		
			String line = null;
			while((line = br.readLine()) != null){
				line = line.trim();
				// Skips blank lines, header lines starting with "Version" or "Global_Identifier",
				// and lines starting with "#".
				if(line.length()==0 || line.startsWith("Version") || line.startsWith("Global_Identifier") || line.trim().startsWith("#")){
					continue;
				} else {
					StringTokenizer tokens = new StringTokenizer(line, " \t");
					// The first token must be the numeric id; a non-numeric token throws
					// NumberFormatException, which is not caught here.
					long id = Long.parseLong(tokens.nextToken().trim());
					StringBuffer message = new StringBuffer();
					boolean isMessageToken = false;
					while (tokens.hasMoreTokens()){
						String token = tokens.nextToken().trim();
						// Example: 12 "Cannot open %file%" # note stores "Cannot open %file%";
						// runs of spaces or tabs inside the quotes become a single space, and text
						// after the closing quote is ignored.
						if(token.startsWith("\"")) {
							isMessageToken = true;
							token = token.substring(1, token.length());
						}
						if (token.endsWith("\"")) {
							isMessageToken = false;
							token = token.substring(0, token.length()-1);
							message.append(token);
						}
						// if it's a message token keep appending it and the space characters that
						// are in between the tokens
						// this is because the tokenizer uses tabs and spaces to decide that
						// the message is coming to an end
						// also, gets rid of remarks
						if(isMessageToken) message.append(token + " ");
					}
					// A repeated id overwrites the earlier message; a line with no quoted text
					// stores an empty string.
					parameterizedMesages.put(id, message.toString());
				}
			}
			
			DCLogger.debug(this.getClass(), "loaded parameterized messages from message pool.");
        } finally {
        	if(br != null){
            	br.close();
        	}
        }
    }
}
