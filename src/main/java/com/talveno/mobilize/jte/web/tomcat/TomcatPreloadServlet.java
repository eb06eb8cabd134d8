/*
 * A servlet whose init starts a LoaderThread on a new thread and returns at once without waiting
 * for it. The thread is neither kept nor joined, so its progress cannot be seen from here.
 */
package com.talveno.mobilize.jte.web.tomcat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatPreloadServlet  extends HttpServlet {

	private static final long serialVersionUID = 195650597324426896L;
	
   protected static final Log logger = LogFactory.getLog(TomcatPreloadServlet.class);

   @Override
   public void init() throws ServletException {
	  logger.debug("Starting initialization of servlet page");      
      new Thread(new LoaderThread()).start();
   }

}
