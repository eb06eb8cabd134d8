package com.talveno.mobilize.jte.web.tomcat;

import com.talveno.mobilize.jte.web.WebMessages;
import com.talveno.mobilize.jte.web.service.impl.registration.RegistrationDiskPersistence;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Preload started by TomcatPreloadServlet: loads the bundles and classes the pages and the
 * registration store use, so the first request does not pay for it and a missing one shows at start.
 */
public class LoaderThread implements Runnable {

	protected static final Log logger = LogFactory.getLog(LoaderThread.class);

	public void run() {
		try {
			String build = ResourceBundle.getBundle("config").getString("build");
			String installer = WebMessages.getString("InstallerController.Installer.windows.filename");
			logger.info("Preload done: build " + build + ", installer " + installer + ", registrations in "
					+ RegistrationDiskPersistence.REGISTRATION_XML_ROOT_PATH);
		} catch (Throwable e) {
			logger.error("Preload failed", e);
		}
	}
}
