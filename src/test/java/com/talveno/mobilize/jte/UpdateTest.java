package com.talveno.mobilize.jte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.talveno.mobilize.jte.dialog.MainDialog;
import com.talveno.mobilize.jte.service.impl.ConfigurationServiceImpl;
import com.talveno.mobilize.jte.service.impl.HttpsServiceImpl;
import com.talveno.mobilize.jte.service.impl.InitializationServiceImpl;
import com.talveno.mobilize.jte.service.impl.TrayItemNotificationServiceImpl;
import com.talveno.mobilize.jte.service.impl.VersionServiceImpl;
import com.talveno.mobilize.jte.update.UpdateChecker;
import com.talveno.mobilize.jte.update.UpdateCheckerTask;
import com.talveno.mobilize.jte.update.UpdateCheckerTaskListener;
import com.talveno.mobilize.jte.update.service.impl.UpdateProcessorServiceImpl;
import com.talveno.mobilize.jte.utils.ChecksumUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.provider.ProviderServer;

/**
 * The update classes against the stand-in provider's update folder (the running version is the
 * bundle's 1.0.0); the installers are small shell scripts that leave a mark when run.
 */
public class UpdateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected ProviderServer server;
	protected File updates, updateDirectory, mark, made;
	protected HttpsServiceImpl httpsService;
	protected VersionServiceImpl versionService;
	protected List<Timer> timers = new ArrayList<Timer>();
	protected Boolean shownAvailable;
	protected String outcome;

	@Before
	public void startUpdateServer() throws Exception {
		// ThickClient's data folder follows user.home when it is first loaded
		String home = System.getProperty("user.home");
		System.setProperty("user.home", folder.newFolder("home").getPath());
		updateDirectory = new File(InitializationServiceImpl.UPDATE_DIRECTORY);
		System.setProperty("user.home", home);
		// the data folder of an earlier test may be gone: remove again what is made here
		made = updateDirectory.exists() ? null : updateDirectory;
		while (made != null && !made.getParentFile().exists()) {
			made = made.getParentFile();
		}
		updateDirectory.mkdirs();
		ThickClient.setTrustStoreFilePath(new File(folder.getRoot(), "truststore").getPath());

		updates = folder.newFolder("updates");
		mark = new File(folder.getRoot(), "mark");
		server = new ProviderServer(folder.newFile("provider.properties"), updates);
		System.setProperty("ThickClient.installerLocationUrl", server.getUrl() + "/updates/");
		httpsService = new HttpsServiceImpl();
		httpsService.setConfigurationService(new ConfigurationServiceImpl());
		httpsService.init();
		// the stand-in's certificate, accepted the way a subscription accepts it
		httpsService.connect(server.getUrl() + "/updates/", null, null, true).getResponseCode();
		versionService = new VersionServiceImpl();
		versionService.setHttpsService(httpsService);
	}

	@After
	public void stopUpdateServer() throws Exception {
		for (Timer timer : timers) {
			timer.cancel();
		}
		server.close();
		System.clearProperty("ThickClient.installerLocationUrl");
		for (String name : new String[] { "0.9.0.exe", "0.9.0.exe.md5", "1.0.0.exe", "1.1.0.exe", "1.1.0.exe.md5", "10.0.0.exe" }) {
			new File(updateDirectory, "TalvenoDesktopClient-" + name).delete();
		}
		if (made != null) {
			FileUtils.deleteDirectory(made);
		}
	}

	/** Puts an installer that writes its arguments to the mark file, its .md5 and the descriptor naming it into folder. */
	protected File installer(File folder, String version, String md5) throws Exception {
		File installer = new File(folder, "TalvenoDesktopClient-" + version + ".exe");
		FileUtils.writeStringToFile(installer, "#!/bin/sh\necho \"$*\" > '" + mark.getPath() + "'\n", "UTF-8");
		FileUtils.writeStringToFile(new File(folder, installer.getName() + ".md5"),
				md5 != null ? md5 : ChecksumUtil.generateChecksumForFilepath(installer.getPath()), "UTF-8");
		FileUtils.writeStringToFile(new File(folder, "desktop-client-info.xml"), "<talveno-desktop-client><version><windows><file>"
				+ installer.getName() + "</file></windows><macosx><file>TalvenoDesktopClient-" + version + ".dmg</file></macosx></version></talveno-desktop-client>", "UTF-8");
		return installer;
	}

	protected void runCheck() {
		new UpdateCheckerTask().setHttpsService(httpsService).setVersionService(versionService).setListener(new UpdateCheckerTaskListener() {
			public void onDownloadComplete() {
				outcome = "downloaded";
			}

			public void onNoUpdateAvailable() {
				outcome = "none";
			}

			public void onException(Throwable t) {
				outcome = t.getMessage();
			}
		}).run();
	}

	protected Display display() {
		assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		Display display = Display.getDefault();
		ThickClient.shell = new Shell(display);
		ThickClient.mainDialog = new MainDialog(ThickClient.shell) {
			@Override
			public void setUpdateAvailable(boolean updateAvailable) {
				shownAvailable = updateAvailable;
			}
		};
		return display;
	}

	@Test
	public void newerVersionIsDownloadedAndShownAsAvailable() throws Exception {
		Display display = display();
		File installer = installer(updates, "1.1.0", null);
		new UpdateChecker() {
			@Override
			protected Timer getTimer() {
				Timer timer = super.getTimer();
				timers.add(timer);
				return timer;
			}
		}.setHttpsService(httpsService).setVersionService(versionService)
				.setTrayItemNotificationServiceImpl(TrayItemNotificationServiceImpl.getInstance()).checkForUpdate();

		long deadline = System.currentTimeMillis() + 20000;
		while (shownAvailable == null && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		assertEquals(Boolean.TRUE, shownAvailable);
		File downloaded = new File(updateDirectory, installer.getName());
		assertEquals(FileUtils.readFileToString(installer, "UTF-8"), FileUtils.readFileToString(downloaded, "UTF-8"));
		assertTrue(downloaded.canExecute());
	}

	@Test
	public void wrongMd5IsRejectedAndNothingKept() throws Exception {
		installer(updates, "1.1.0", "0123456789abcdef0123456789abcdef");
		runCheck();
		assertEquals("checksum validation failed", outcome);
		// nothing left that the start-up or the Update item could launch
		assertFalse(new File(updateDirectory, "TalvenoDesktopClient-1.1.0.exe").exists());
		assertFalse(new File(updateDirectory, "TalvenoDesktopClient-1.1.0.exe.md5").exists());
	}

	@Test
	public void noNewerVersionOffersNothing() throws Exception {
		installer(updates, "1.0.0", null);
		runCheck();
		assertEquals("none", outcome);
		assertFalse(new File(updateDirectory, "TalvenoDesktopClient-1.0.0.exe").exists());
	}

	@Test
	public void installerLaunchedAfterConfirmation() throws Exception {
		Display display = display();
		installer(updateDirectory, "1.1.0", null).setExecutable(true);
		new UpdateProcessorServiceImpl().applyUpdateWithConfirmation(ThickClient.shell);
		assertFalse("launched before confirmation", mark.exists());

		Button yes = null;
		for (Shell shell : display.getShells()) {
			yes = yes != null ? yes : find(shell, Messages.getString("ConfirmationDialog.button.label.yes"));
		}
		yes.notifyListeners(SWT.Selection, null);
		assertEquals("/S", FileUtils.readFileToString(mark, "UTF-8").trim());
		assertEquals(Boolean.FALSE, shownAvailable);
	}

	protected Button find(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText())) {
				return (Button) child;
			}
			Button found = child instanceof Composite ? find((Composite) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void oldUpdateFilesCleanedAtStart() throws Exception {
		for (String name : new String[] { "0.9.0.exe", "0.9.0.exe.md5", "1.0.0.exe", "1.1.0.exe", "10.0.0.exe" }) {
			FileUtils.writeStringToFile(new File(updateDirectory, "TalvenoDesktopClient-" + name), "x", "UTF-8");
		}
		InitializationServiceImpl initializationService = new InitializationServiceImpl();
		initializationService.setVersionService(versionService);
		initializationService.cleanPreviousUpdates();
		assertEquals("[TalvenoDesktopClient-1.1.0.exe, TalvenoDesktopClient-10.0.0.exe]", sorted(updateDirectory.list()));
	}

	protected String sorted(String[] names) {
		java.util.Arrays.sort(names);
		return java.util.Arrays.toString(names);
	}
}
