/*
 * Converts between delimited "name=value" text and a map of properties, in both directions.
 */
package com.talveno.mobilize.ddsclient.messagebus;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

class MessageDataUtil {

	/**
	 * StringTokenizer treats every character of delimiterChar as a separator and skips empty
	 * tokens; a token without '=' is ignored and the split is at the first '='. Names are
	 * lowercased, values trimmed and one quote removed from each end, and later duplicates
	 * overwrite earlier ones. E.g. a="x";pkgName=com.foo.Bar with ";" gives {a=x, pkgname=Bar}.
	 */
	static HashMap<String, String> parseProperties(String msgData, String delimiterChar) {
		//extract name and values for properties
		HashMap<String, String> props = new HashMap<String, String>();
		StringTokenizer tokens = new StringTokenizer(msgData, delimiterChar);
		while (tokens.hasMoreTokens()) {
			String prop = tokens.nextToken();
			int index = prop.indexOf("=");
			if (index == -1) continue;
			
			String propName = prop.substring(0, index);
			String propValue = prop.substring(index+1, prop.length()).trim();
			if (propValue.startsWith("\"")) propValue = propValue.substring(1,propValue.length());
			if (propValue.endsWith("\"")) propValue = propValue.substring(0, propValue.length()-1);
			// The match ignores case, so pkgname or PKGNAME also keep only the text after the last
			// dot.
			if (propName.toLowerCase().equalsIgnoreCase("pkgName")) {
				int lastIndex = propValue.lastIndexOf(".");
				if (lastIndex != -1) propValue = propValue.substring(lastIndex+1);
			}
			props.put(propName.toLowerCase(), propValue);			
		}
		
		return props;
	}
	
	/**
	 * Entries follow the map's key order, and a null or empty map gives "". The last character is
	 * dropped, so {a=1, b=2} with ";" gives a=1;b=2.
	 */
	static String convertIntoString(Map<String,String> props, String delimiterChar) {
        StringBuffer sbContent = new StringBuffer();
        if (props != null) {
        	Set<String> propNames = props.keySet();
        	for (String propName : propNames) {
        		String propValue = props.get(propName); 
        		sbContent.append(propName + "=" + propValue + delimiterChar);
        	}
        	if (sbContent.length() > 0) sbContent.deleteCharAt(sbContent.length()-1);
        }
        
        return sbContent.toString();
	}
	
}
