/*
 * A servlet filter that passes a request down the chain when its remote address equals
 * Allow-Remote-Address or its HTTP method equals Allow-Request-Method. Any other request gets a
 * 405 reply and never reaches the chain. Both values are read once in init. destroy clears them,
 * and after that doFilter does nothing.
 */
package com.talveno.mobilize.jte.web.tomcat;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RemoteAddrAndMethodFilter implements Filter {

	private static final Log logger = LogFactory.getLog(RemoteAddrAndMethodFilter.class); 
    
    /**
     * Null before init and after destroy; doFilter treats null as the signal to do nothing.
     */
    protected FilterConfig filterConfig = null;
    protected String requestMethod;
    protected String remoteAddress;

    /**
     * Lets a request through if it comes from the allowed remote address
     * or uses the allowed request method; otherwise answers with 405.
     */
    public RemoteAddrAndMethodFilter() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
        // Both init parameters must be present, because doFilter calls equals on these fields
        // directly.
        requestMethod = filterConfig.getInitParameter("Allow-Request-Method");
        remoteAddress = filterConfig.getInitParameter("Allow-Remote-Address");        
    }

    @Override
    public void destroy() {
        filterConfig = null;
        requestMethod = null;
        remoteAddress = null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        if (filterConfig == null) {
            // Returning here sends no response and skips the chain.
            return;
        }

        String remoteAddr = getRemoteAddr(request);
        String method = getMethod(request);
        if (!(remoteAddress.equals(remoteAddr) ||
              requestMethod.equals(method))) {
			logger.debug("Filtering request. Sending response: 405");
            sendMethodNotAllowedError(response, method);
        } else {
			logger.debug("Allowing request through the filter");
            chain.doFilter(request, response);
        }
    }

    protected void sendMethodNotAllowedError(ServletResponse response, String method) throws IOException {
        // This cast, like those in getRemoteAddr and getMethod, assumes HTTP traffic; any other
        // request or response type would throw ClassCastException.
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                "Request method '" + method + "' not supported");     
    }

    protected String getRemoteAddr(ServletRequest request) {
        return ((HttpServletRequest) request).getRemoteAddr();
    }

    protected String getMethod(ServletRequest request) {
        return ((HttpServletRequest) request).getMethod();
    }

}
