package com.talveno.mobilize.jte;

import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.EditSubscriptionDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;

/**
 * Registration hand-off. A registration XML named on the command line ("file" or "-open file") is
 * copied into the monitored folder ~/.talveno/reg, so a second instance hands it to the first. The
 * primary instance scans that folder and opens the add-subscription dialog filled in from each
 * registration, oldest file name first; every file is removed once read.
 */
public class RegistrationProcessor {

	protected static final Logger logger = Logger.getLogger(RegistrationProcessor.class);

	public static void newActivation(String[] args, boolean isPrimaryInstance) {
		File directory = new File(ThickClient.getNewRegistrationsMonitoredDirectoryName());
		directory.mkdirs();
		for (String arg : args) {
			File file = new File(arg);
			if (arg.startsWith("-")) {
				continue;
			}
			if (!file.isFile()) {
				logger.warn("ignoring argument, not a registration file: " + arg);
				continue;
			}
			// copied under a hidden name first, so the scan never reads a half-written file
			String name = System.currentTimeMillis() + "_" + file.getName();
			File hidden = new File(directory, "." + name);
			try {
				FileUtils.copyFile(file, hidden);
				if (!hidden.renameTo(new File(directory, name))) {
					throw new IOException("cannot rename " + hidden);
				}
				logger.info("registration " + file + " handed to the " + (isPrimaryInstance ? "running" : "first") + " instance");
			} catch (IOException e) {
				logger.error("unable to hand over registration " + file, e);
			}
		}
	}

	public void processNewRegistrations() throws Exception {
		File[] files = new File(ThickClient.getNewRegistrationsMonitoredDirectoryName()).listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (!file.isFile() || file.getName().startsWith(".")) {
				continue;
			}
			String xml = FileUtils.readFileToString(file, "UTF-8");
			// removed before it is parsed, so a bad file is reported once and not every second
			if (!file.delete()) {
				logger.error("unable to remove registration file " + file);
			}
			try {
				openSubscriptionDialog(Registration.importRegistrationFromXmlString(xml));
			} catch (Exception e) {
				logger.error("unreadable registration file " + file, e);
			}
		}
	}

	protected void openSubscriptionDialog(Registration registration) {
		logger.info("opening subscription dialog for " + registration);
		final Subscription subscription = new Subscription();
		subscription.setName("");
		subscription.setMxServerURL(registration.getProviderUrl() != null ? registration.getProviderUrl() : "");
		subscription.setUsername(registration.getUsername() != null ? registration.getUsername() : "");
		subscription.setPassword("");
		// Category id -1 marks that no channel has been chosen yet.
		subscription.setCategoryId(registration.getChannelId() != null ? registration.getChannelId() : -1L);
		subscription.setCategoryName(registration.getChannelName() != null ? registration.getChannelName() : "");
		subscription.setChannelName(subscription.getCategoryName());
		subscription.setDownloadPath("");
		subscription.setUploadPath("");
		subscription.setCanDownload(false);
		subscription.setCanUpload(false);
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				ThickClient.getShell().setVisible(true);
				ThickClient.getShell().setMinimized(false);
				EditSubscriptionDialog.getInstance(subscription);
			}
		});
	}
}
