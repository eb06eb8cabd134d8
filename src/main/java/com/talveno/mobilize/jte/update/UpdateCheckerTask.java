/*
 * Performs one update check on the timer thread. It refreshes the version info, and if a newer
 * version exists it downloads the installer, then reports the outcome to the listener. Any
 * Exception from the version service, from a missing file name or from the download is passed to
 * onException instead, which drives the retry schedule.
 */
package com.talveno.mobilize.jte.update;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.VersionService;
import com.talveno.mobilize.jte.service.impl.InitializationServiceImpl;

import java.net.URLEncoder;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class UpdateCheckerTask extends TimerTask {

	protected static final Logger logger = Logger.getLogger(UpdateCheckerTask.class);

	protected HttpsService httpsService = null;
	protected VersionService versionService = null;
	protected UpdateCheckerTaskListener listener = null;

	@Override
	public void run() {
		logger.info("checking for software update");
		try {
			if (isUpdateAvailable()) {
				download();
				listener.onDownloadComplete();
			}
			else {
				logger.debug("no software update found");
				listener.onNoUpdateAvailable();
			}
		}
		catch (Exception e) {
			logger.error("an exception occurred checking for software updates", e);
			listener.onException(e);
		}
	}

	protected boolean isUpdateAvailable() throws Exception {
		// The refresh comes first so that the availability answer reflects the latest version
		// info.
		versionService.refreshVersionInfo();
		return versionService.isNewVersionAvailable();
	}

	protected void download() throws Exception {
		// A system property with the same key overrides the bundled message value.
		String serverFileUrl = System.getProperty("ThickClient.installerLocationUrl", Messages.getString("ThickClient.installerLocationUrl"));

		if (!serverFileUrl.endsWith("/")) {
			serverFileUrl += "/";
		}

		String filename = versionService.getUpdateFile();
		if (filename == null) {
			throw new Exception("missing update file name");
		}

		// URLEncoder does form encoding, which turns spaces into '+'. Replacing those gives path
		// encoding: "Setup 2.exe" becomes "Setup+2.exe" and then "Setup%202.exe". A literal '+' in
		// the name is already %2B, so it is left alone.
		serverFileUrl = serverFileUrl + URLEncoder.encode(filename, "UTF-8").replaceAll("\\+", "%20");
		// The local copy keeps the unencoded file name.
		String downloadFileName = InitializationServiceImpl.UPDATE_DIRECTORY + "/" + filename;

		getUpdateDownloader(serverFileUrl, downloadFileName).download();
	}

	protected UpdateDownloader getUpdateDownloader(String url, String file) {
		return new UpdateDownloader(httpsService)
				.forUrl(url)
				.toFile(file);
	}

	public UpdateCheckerTask setHttpsService(HttpsService httpsService) {
		this.httpsService = httpsService;
		return this;
	}

	public UpdateCheckerTask setVersionService(VersionService versionService) {
		this.versionService = versionService;
		return this;
	}

	public UpdateCheckerTask setListener(UpdateCheckerTaskListener listener) {
		this.listener = listener;
		return this;
	}
}
