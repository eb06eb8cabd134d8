/*
 * Applies a downloaded update by running the newest installer in the update directory. Both entry
 * points pick the installer with getLatestUpdateFile, which only sees names ending in dmg on Mac
 * OS X, or in exe elsewhere, that have a matching .md5 file. One entry point launches at once; the
 * other first asks through a single shared confirmation dialog. A launch disposes the tray icon,
 * runs the installer and waits for it, then rebuilds the tray. If no installer is found, a warning
 * is shown and the main dialog's update flag is cleared.
 */
package com.talveno.mobilize.jte.update.service.impl;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.ThickClientTrayItem;
import com.talveno.mobilize.jte.dialog.ConfirmationDialog;
import com.talveno.mobilize.jte.service.impl.InitializationServiceImpl;
import com.talveno.mobilize.jte.service.impl.TrayItemNotificationServiceImpl;
import com.talveno.mobilize.jte.update.service.UpdateProcessorService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class UpdateProcessorServiceImpl implements UpdateProcessorService {

	private static final Logger logger = Logger.getLogger(UpdateProcessorServiceImpl.class);

	private static final String MAC_OS_X_UPDATE_SCRIPT_FILE_NAME = "update.sh";

	/**
	 * This filter is built during construction from ThickClient.MAC_OS_X, so that flag must be set
	 * before the class is instantiated.
	 */
	private final FilenameFilter filter = getFileFilter();
	private final String updateFolderLocation = InitializationServiceImpl.UPDATE_DIRECTORY;
	private final File updateFolder = new File(updateFolderLocation);

	/**
	 * The field is static, so all instances share at most one referenced confirmation dialog.
	 */
	private static ConfirmationDialog confirm = null;


	public void applyUpdateAutomatically() {
		logger.info("Automatic update starts");

		File installerFile = getLatestUpdateFile(null);

		// A null means nothing was listed; exists() also rejects a file removed after the listing.
		if (null != installerFile && installerFile.exists()) {
			launchInstaller(installerFile.getAbsolutePath());
		}
		else {
			noInstallerFound();
		}
	}

	public void applyUpdateWithConfirmation(Shell shell) {
		logger.info("User initiates Update Now action.");

		File installerFile = getLatestUpdateFile(null);

		if (null != installerFile && installerFile.exists()) {
			confirmAndLaunch(installerFile);
		}
		else {
			noInstallerFound();
		}
	}

	/**
	 * Picks the most recently modified installer in the update folder.
	 * @param installerFile initial candidate, may be null
	 * @return the newest installer found, or the initial candidate if none is newer
	 */
	protected File getLatestUpdateFile(File installerFile) {

		// File.list returns null when the folder is missing or cannot be read, hence the null
		// check.
		String[] potentialInstallers = updateFolder.list(filter);

		if (potentialInstallers != null && potentialInstallers.length > 0) {
			for (String potentialInstallerName : potentialInstallers) {
				File potentialInstallerFile = new File(updateFolder.getAbsoluteFile() + "/" + potentialInstallerName);
				if (null == installerFile) {
					installerFile = potentialInstallerFile;
				}
				else {
					// Only a strictly newer file wins, so on equal timestamps the earlier listed
					// file stays. For example, a.exe at 100 and b.exe at 200 gives b.exe.
					if (potentialInstallerFile.lastModified() > installerFile.lastModified()) {
						installerFile = potentialInstallerFile;
					}
				}
			}
		}

		return installerFile;
	}


	protected void confirmAndLaunch(final File installerFile) {
		final String installerFileName = installerFile.getAbsolutePath();

		if (confirm != null) {
			// close the previous dialog, answering no
			confirm.closeAndExecuteCallback(SWT.NO);
		}

		confirm = new ConfirmationDialog(ThickClient.getShell(),
								   Messages.getString("ThickClient.updateAvailable.rebootNeededMessage"),
								   Messages.getString("ThickClient.updateAvailable.rebootNeededMessageTitle"));

		// The callback reads the static field when it runs, so it acts on the response of
		// whichever dialog confirm holds at that time.
		confirm.open(new Runnable(){

			public void run() {
				if (SWT.YES == confirm.getResponse()) {
					launchInstaller(installerFileName);
				}
			}});


		confirm.getShell().forceActive();

	}


	protected void launchInstaller(String installerFileName) {
		try {
			// Binary to launch.  If application running on a Mac we need to launch a 
			// different script.
			String executable = installerFileName;
			if (ThickClient.MAC_OS_X) {
				// On Mac the bundled update script runs instead of the downloaded file, which the
				// script receives only by name.
				executable = "/Applications/" + Messages.getString("ThickClient.osx.appName") + ".app/Contents/Resources/" + MAC_OS_X_UPDATE_SCRIPT_FILE_NAME;
			}

			// Configure parameters for installer execution
			String[] executableParameters = getInstallerParameters(installerFileName);

			logger.info("Starting upgrade using executable: " + executable + ", parameters: " + Arrays.toString(executableParameters));

			// Dispose of existing tray node to ensure it is removed properly
			TrayItemNotificationServiceImpl.getInstance().dispose();

			// Launch the installer
			Process upgrade = getProcess(executable, executableParameters);

			// Wait for the installer to finish
			int exitValue = upgrade.waitFor();

			// Check for/display error
			if (exitValue != 0) 	{
				// A failed install is only logged. The tray is still rebuilt below, and the update
				// flag is cleared only when the exit code is 0.
				logger.error("An error occurred processing update.  Please see the instal log for further details");
			}

			// redraw tray item
			TrayItemNotificationServiceImpl.getInstance().init(ThickClientTrayItem.getInstance());
			TrayItemNotificationServiceImpl.getInstance().refreshTrayIcon();
			if (exitValue == 0) {
				ThickClient.mainDialog.setUpdateAvailable(false);
			}
		}
		catch (IOException ex) {
			// exec can throw after the tray was already disposed, so this path rebuilds the tray
			// too. The update flag stays set.
			logger.error("An exception occurred applying upgrade:  " + ex.getMessage());
			// redraw tray item
			TrayItemNotificationServiceImpl.getInstance().init(ThickClientTrayItem.getInstance());
			TrayItemNotificationServiceImpl.getInstance().refreshTrayIcon();
		}
		catch (InterruptedException ex) {
			// Interrupting waitFor does not stop the installer process. The tray is rebuilt and
			// the flag is left as it is.
			logger.error("Upgrade interrupted:  " + ex.getMessage());
			// redraw tray item
			TrayItemNotificationServiceImpl.getInstance().init(ThickClientTrayItem.getInstance());
			TrayItemNotificationServiceImpl.getInstance().refreshTrayIcon();
		}
	}

	/**
	 * On this path the tray was never disposed, so it is only refreshed, not re-initialised.
	 */
	private void noInstallerFound() {
		logger.error("Unable to perform update:  No suitable installer can be located.  Perhaps it has been deleted by another process.");

		// Display error
		MessageBox message = getMessageBox();
		message.setText(Messages.getString("ThickClient.UpdateAvailable.installerNotFound.title"));
		message.setMessage(Messages.getString("ThickClient.UpdateAvailable.installerNotFound.message"));
		message.open();

		// redraw tray item
		TrayItemNotificationServiceImpl.getInstance().refreshTrayIcon();
		ThickClient.mainDialog.setUpdateAvailable(false);
	}

	protected FilenameFilter getFileFilter() {
		FilenameFilter filter = null;

		if (ThickClient.MAC_OS_X) {
			filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.endsWith("dmg") && (new File(dir.getAbsolutePath() + "/" + name + ".md5")).exists());
				}
			};
		}
		else {
			filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.endsWith("exe") && (new File(dir.getAbsolutePath() + "/" + name + ".md5")).exists());
				}
			};
		}

		return filter;
	}

	protected MessageBox getMessageBox() {
		return new MessageBox(ThickClient.getShell(), SWT.ICON_WARNING | SWT.OK);
	}

	protected Process getProcess(String executable, String[] executableParameters) throws IOException {
		// The executable goes first, then its parameters: on Windows this gives [installer path,
		// "/S"], and on Mac [script path, app name, installer file name]. ArrayUtils.addAll
		// returns Object[], hence the cast.
		return Runtime.getRuntime().exec((String[])ArrayUtils.addAll(new String[] {executable}, executableParameters));
	}

	private String[] getInstallerParameters(String installerFileName) {
		if (ThickClient.MAC_OS_X) {
			// The script receives the installer's bare file name, not its path.
			return new String[] {Messages.getString("ThickClient.osx.appName"),  (new File(installerFileName)).getName()};
		}
		else {
			return new String[] { "/S" };
		}
	}
}
