/*
 * Runs the software update check on one daemon Timer thread and reschedules it after every
 * outcome. checkForUpdate starts the cycle with an immediate task. Each UpdateCheckerTask reports
 * back through the listener built here, which schedules a new task one day later after a download
 * or a no-update result, or five minutes later after a failure, up to a retry limit. A completed
 * download posts a tray notification and then flags the main dialog on the SWT UI thread. The
 * setters should be called before checkForUpdate, because the first task is built from the current
 * fields.
 */
package com.talveno.mobilize.jte.update;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.model.Notification;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.VersionService;
import com.talveno.mobilize.jte.service.impl.TrayItemNotificationServiceImpl;

import java.util.Timer;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

public class UpdateChecker {

	protected static final Logger logger = Logger.getLogger(UpdateChecker.class);

	protected static final long UPDATE_CHECK_INTERVAL = 86400000; // 1 day
	protected static final long UPDATE_RETRY_INTERVAL = 300000; // 5 minutes
	protected static final int MAXIMUM_DOWNLOAD_RETRIES = 3;

	protected HttpsService httpsService = null;
	protected VersionService versionService = null;
	protected TrayItemNotificationServiceImpl trayItemNotificationService = null;

	protected Timer timer = null;
	/**
	 * Counts consecutive failed checks; it goes back to 0 after a download, a no-update result or
	 * exhausted retries.
	 */
	protected int retryCount = 0;

	public void checkForUpdate() {
		if (timer == null) {
			logger.debug("initializing software update thread");
			timer = getTimer();
			timer.schedule(getUpdateCheckerTask(), 0);
		}
		else {
			logger.warn("software update thread already started");
		}
	}

	protected Timer getTimer() {
		// The second argument makes this a daemon thread, so a pending check never keeps the JVM
		// from exiting.
		return new Timer("Software update checker", true);
	}

	/**
	 * A TimerTask can be scheduled only once, so every reschedule builds a new task from the
	 * current services with a new listener.
	 */
	protected UpdateCheckerTask getUpdateCheckerTask() {
		return new UpdateCheckerTask()
				.setHttpsService(httpsService)
				.setVersionService(versionService)
				.setListener(getUpdateCheckerTaskListener());
	}

	protected UpdateCheckerTaskListener getUpdateCheckerTaskListener() {
		return new UpdateCheckerTaskListener() {
			public void onDownloadComplete() {
				retryCount = 0;
				timer.schedule(getUpdateCheckerTask(), UPDATE_CHECK_INTERVAL);
				notifyUpdateAvailable();
			}

			public void onNoUpdateAvailable() {
				retryCount = 0;
				timer.schedule(getUpdateCheckerTask(), UPDATE_CHECK_INTERVAL);
			}

			public void onException(Throwable t) {
				// With a limit of 3, failures one to three each wait five minutes and raise
				// retryCount to 1, 2 and 3. The fourth consecutive failure finds 3, logs the
				// error, resets the count and falls back to the daily interval.
				if (retryCount< MAXIMUM_DOWNLOAD_RETRIES) {
					logger.info("retrying software update check in 5 minutes");
					retryCount++;
					timer.schedule(getUpdateCheckerTask(), UPDATE_RETRY_INTERVAL);
				}
				else {
					logger.error("failed to download software update after " + MAXIMUM_DOWNLOAD_RETRIES + " attempts");
					retryCount = 0;
					timer.schedule(getUpdateCheckerTask(), UPDATE_CHECK_INTERVAL);
				}
			}
		};
	}

	protected void notifyUpdateAvailable() {
		trayItemNotificationService.postUpgradeAvailableNotification(
				new Notification.Builder()
						.severity(Notification.Severity.WARN)
						.text(Messages.getString("ThickClient.updateAvailable.text"))
						.message(Messages.getString("ThickClient.updateAvailable.message"))
						.build()
		);

		trayItemNotificationService.refreshTrayIcon();
		// flag the update in the main dialog on the UI thread
		processUpdateAvailableRunnable(new UpdateAvailableRunnable(true));
	}


	protected class UpdateAvailableRunnable implements Runnable {

		private final boolean available;

		protected UpdateAvailableRunnable(boolean available) {
			this.available = available;
		}

		@Override
		public void run() {
			ThickClient.mainDialog.setUpdateAvailable(available);
		}
	}

	/**
	 * The listener runs on the timer thread, and asyncExec queues the runnable for the UI thread
	 * and returns at once, so the timer thread never waits on the UI.
	 */
	protected void processUpdateAvailableRunnable(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}

	public UpdateChecker setHttpsService(HttpsService httpsService) {
		this.httpsService = httpsService;
		return this;
	}

	public UpdateChecker setVersionService(VersionService versionService) {
		this.versionService = versionService;
		return this;
	}

	public UpdateChecker setTrayItemNotificationServiceImpl(TrayItemNotificationServiceImpl trayItemNotificationService) {
		this.trayItemNotificationService = trayItemNotificationService;
		return this;
	}
}
