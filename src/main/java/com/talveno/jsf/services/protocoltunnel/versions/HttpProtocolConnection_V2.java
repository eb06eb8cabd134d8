package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.services.protocoltunnel.ProtocolConnection;
import com.talveno.jsf.services.protocoltunnel.handlers.ClientProtocolHandler;
import com.talveno.jsf.services.protocoltunnel.handlers.HttpClientProtocolHandler;
import com.talveno.jsf.services.protocoltunnel.handlers.HttpServerProtocolHandler;
import com.talveno.jsf.services.protocoltunnel.handlers.ServerProtocolHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts a connection only when its first line is an HTTP GET or POST request whose target starts
 * with the client handler's URI path; each handler getter returns a new instance.
 */
public class HttpProtocolConnection_V2 extends ProtocolConnection_V2 {
	/**
	 * For "POST /path?a=1 HTTP/1.1", group 1 is "POST", group 2 is "/path?a=1", and groups 3 and 4
	 * are "1" and "1".
	 */
	protected Pattern httpHeaderPattern = Pattern.compile("(\\w+) (\\S+) HTTP/(\\d+).(\\d+)");

	@Override
	public Support isSupported(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String input;
		try {
			// Only the first line is examined; a read error or an empty stream means unsupported.
			input = reader.readLine();
		} catch (IOException discard) {
			return Support.UNSUPPORTED;
		}
		if (input == null) {
			return Support.UNSUPPORTED;
		}
		
		// the request starts with something like: GET|POST /<uri-path>?...
		// HTTP/<major>.<minor>
		// The GET or POST needs to be followed by the defined uri path for a
		// legal request for this connection.
		//
		Matcher matcher = httpHeaderPattern.matcher(input);
		if (!(matcher.matches() && matcher.groupCount() == 4)) {
			return Support.UNSUPPORTED;
		}

		// The method is matched ignoring case, and the target is a prefix match, so a query string
		// after the path is accepted.
		if ((matcher.group(1).equalsIgnoreCase("GET")
			|| matcher.group(1).equalsIgnoreCase("POST"))
			&& matcher.group(2).startsWith(HttpClientProtocolHandler.uriPath)) {
			return Support.SUPPORTED;
		}

		return Support.UNSUPPORTED;
	}

    @Override
    protected boolean isSynchronous() 
    {
        return true;
    }
    
	@Override
	protected ClientProtocolHandler getClientProtocolHandler() {
		return new HttpClientProtocolHandler();
	}

	@Override
	protected ServerProtocolHandler getServerProtocolHandler() {
		return new HttpServerProtocolHandler();
	}

}
