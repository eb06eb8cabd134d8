package com.talveno.mobilize.jte.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.ThickClientTrayItem;
import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.dialog.MainDialog;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Subscription.SubscriptionStatusType;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.TransferService;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.io.DatabaseIO;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.xml.sax.InputSource;

import standin.provider.ProviderServer;

/**
 * Downloads through the program's own context, main controller and transfers tab, against the
 * stand-in provider: the feed poll makes pending transfers, the dispatcher starts them, the engine
 * fetches the files and the provider is told the outcome. Needs a display (DISPLAY, e.g. Xvfb).
 */
public class DownloadsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	protected static String savedHome;
	protected static ProviderServer server;
	protected static ClassPathXmlApplicationContext context;
	protected static Display display;
	protected static Shell shell;
	protected static MainController mainController;
	protected static SubscriptionService subscriptionService;
	protected static TransferService transferService;
	protected static File files;

	@BeforeClass
	public static void start() throws Exception {
		assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		File home = folder.newFolder("home");
		savedHome = System.getProperty("user.home");
		// ThickClient's data folder follows user.home when it is first loaded
		System.setProperty("user.home", home.getPath());
		ThickClient.setTrustStoreFilePath(new File(home, "truststore").getPath());
		System.setProperty("user.home", home.getPath());
		System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());

		File data = folder.newFile("provider.properties");
		files = folder.newFolder("files");
		FileUtils.writeStringToFile(data, "apiVersion=2.0.0\nlicensedFeatures=239\nfiles=files\nuser.alice.password=secret\n"
				+ "channel.1.name=News\nchannel.1.readers=alice\nchannel.3.name=Films\nchannel.3.readers=alice\n"
				+ "channel.4.name=Shows\nchannel.4.readers=alice\nchannel.5.name=Reports\nchannel.5.readers=alice\n", "UTF-8");
		FileUtils.writeStringToFile(new File(files, "a.txt"), "first file", "UTF-8");
		FileUtils.writeStringToFile(new File(files, "b.txt"), "second file", "UTF-8");
		try (RandomAccessFile big = new RandomAccessFile(new File(files, "big.bin"), "rw")) {
			big.setLength(2 << 20);
		}
		server = new ProviderServer(data, null);

		// the context and the main window as ThickClient builds them
		ServiceFactoryImpl.instance = null;
		context = new ClassPathXmlApplicationContext("/META-INF/applicationContext-db.xml", "/META-INF/applicationContext-main.xml");
		new ServiceFactoryImpl(context);
		PlatformFactory.createNewPlatformInstance((DataSource) context.getBean("dataSource")).alterTables(new DatabaseIO().read(
				new InputSource(DownloadsTest.class.getResourceAsStream("/META-INF/db-schema.xml"))), false);
		HttpsService httpsService = (HttpsService) context.getBean("httpsService");
		httpsService.init();
		// the user accepts the stand-in's certificate
		httpsService.connect(server.getUrl() + "/spring/api/version", "alice", "secret", true).getResponseCode();
		subscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService();
		transferService = ServiceFactoryImpl.getInstance().getTransferService();

		display = Display.getDefault();
		shell = new Shell(display);
		ThickClient.mainDialog = new MainDialog(shell);
		ThickClient.mainDialog.open();
		TrayItemNotificationServiceImpl.getInstance().init(ThickClientTrayItem.getInstance());
		mainController = ServiceFactoryImpl.getInstance().getMainController();
		mainController.init();
		mainController.setSubscriptionsPanel(ThickClient.mainDialog.getSubscriptionsPanel());
		mainController.setSubscriptionsTable(ThickClient.mainDialog.getSubscriptionsPanel().getSubscriptionsTable());
		mainController.setTransfersPanel(ThickClient.mainDialog.getTransfersPanel());
		mainController.setTransfersTable(ThickClient.mainDialog.getTransfersPanel().getTransfersTable());
		mainController.startProcessingPendingTransfers();
		mainController.setTrayItemNotificationService(TrayItemNotificationServiceImpl.getInstance());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server == null) {
			return;
		}
		server.close();
		ThickClientTrayItem.getInstance().dispose();
		shell.dispose();
		context.close();
		try {
			DriverManager.getConnection("jdbc:derby:" + folder.getRoot().getPath() + "/home/.talveno/jte_db;shutdown=true");
		} catch (SQLException expected) {
			// Derby reports a shut-down database as an exception
		}
		System.setProperty("user.home", savedHome);
	}

	/** A subscription saved as the subscription dialog leaves it, its feed then polled once. */
	protected Subscription subscribe(long channel, boolean uniqueFolder, boolean keepVersions) throws Exception {
		Subscription subscription = new Subscription();
		subscription.setName("Stand-in");
		subscription.setMxServerURL(server.getUrl());
		subscription.setUsername("alice");
		subscription.setPassword("secret");
		subscription.setApiVersion("2.0.0");
		subscription.setCategoryId(channel);
		subscription.setChannelName("channel " + channel);
		subscription.setCategoryName("Channel " + channel);
		subscription.setDownloadPath(folder.newFolder().getPath());
		subscription.setEnableDownload(true);
		subscription.setPollForChildren(false);
		subscription.setDownloadExistingPackages(true);
		subscription.setCreateUniqueDownloadDirectory(uniqueFolder);
		subscription.setPreserveFileVersion(keepVersions);
		subscription.setProviderStatus(SubscriptionStatusType.GOOD);
		subscription = subscriptionService.saveSubscription(subscription);
		subscriptionService.reloadGoodSubscriptionIdsFromDb();
		subscriptionService.pollForNewDownloadTransfers();
		return subscription;
	}

	protected Transfer transferOf(final long deliveryId) throws Exception {
		final Transfer[] found = new Transfer[1];
		waitFor("a transfer of delivery " + deliveryId, new Callable<Boolean>() {
			public Boolean call() {
				for (Transfer transfer : transferService.getAllTransfers()) {
					if (transfer.getDeliveryId() == deliveryId) {
						found[0] = transfer;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	protected void waitForStatus(final long id, final Transfer.StatusType status) throws Exception {
		waitFor("transfer " + id + " " + status, new Callable<Boolean>() {
			public Boolean call() {
				return status.name().equals(transferService.getTransfer(id).getStatus());
			}
		});
	}

	protected void waitForOutcome(final String delivery, final String outcome) throws Exception {
		waitFor("delivery " + delivery + " " + outcome, new Callable<Boolean>() {
			public Boolean call() {
				return outcome.equals(server.provider.get("delivery." + delivery + ".outcome.alice"));
			}
		});
	}

	protected void waitForFile(final File file) throws Exception {
		waitFor(file.getPath(), new Callable<Boolean>() {
			public Boolean call() {
				return file.exists();
			}
		});
	}

	/** Runs the UI thread (this one) while waiting, at most 30 s. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			while (display.readAndDispatch()) {
				// run what the services queued for the UI
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void downloadsEveryFileOfADeliveryIntoItsOwnFolder() throws Exception {
		server.provider.set("delivery.11.title", "Two files");
		server.provider.set("delivery.11.channel", "1");
		server.provider.set("delivery.11.files", "a.txt,b.txt");
		Subscription subscription = subscribe(1, true, false);
		Transfer transfer = transferOf(11);
		waitForStatus(transfer.getId(), Transfer.StatusType.SUCCESSFUL);
		File delivered = new File(transferService.getTransfer(transfer.getId()).getDownloadPath());
		assertEquals(new File(subscription.getDownloadPath()), delivered.getParentFile());
		assertTrue(delivered.getName().endsWith("-11"));
		assertEquals("first file", FileUtils.readFileToString(new File(delivered, "a.txt"), "UTF-8"));
		assertEquals("second file", FileUtils.readFileToString(new File(delivered, "b.txt"), "UTF-8"));
		assertEquals(new File(files, "a.txt").lastModified() / 1000 * 1000, new File(delivered, "a.txt").lastModified());
		waitForOutcome("11", "downloaded");
	}

	@Test
	public void aFileMissingOnTheServerFailsTheDownloadAndIsReported() throws Exception {
		server.provider.set("delivery.21.title", "Half there");
		server.provider.set("delivery.21.users", "alice");
		server.provider.set("delivery.21.files", "a.txt,missing.txt");
		subscribe(Subscription.INBOX_ID, false, false);
		Transfer transfer = transferOf(21);
		waitForStatus(transfer.getId(), Transfer.StatusType.FAILURE);
		waitForOutcome("21", "failed");
	}

	@Test
	public void aStoppedDownloadRunsAgainToTheEnd() throws Exception {
		server.provider.set("filePause", "50");
		server.provider.set("delivery.31.title", "Film");
		server.provider.set("delivery.31.channel", "3");
		server.provider.set("delivery.31.files", "big.bin");
		Subscription subscription = subscribe(3, false, true);
		final Transfer transfer = transferOf(31);
		waitFor("the download folder", new Callable<Boolean>() {
			public Boolean call() {
				return transferService.getTransfer(transfer.getId()).getDownloadPath() != null;
			}
		});
		waitForFile(new File(transferService.getTransfer(transfer.getId()).getDownloadPath(), "#work_file#big.bin"));
		mainController.stopTransfer(transfer);
		waitForStatus(transfer.getId(), Transfer.StatusType.STOPPED);
		waitForOutcome("31", "cancelled");
		// the partly received file stays in the delivery's own folder, out of the kept versions
		assertFalse(new File(subscription.getDownloadPath(), "#work_file#big.bin").exists());

		server.provider.set("filePause", null);
		mainController.startTransfer(transferService.getTransfer(transfer.getId()));
		waitForStatus(transfer.getId(), Transfer.StatusType.SUCCESSFUL);
		File film = new File(subscription.getDownloadPath(), "big.bin");
		waitForFile(film);
		assertEquals(2 << 20, film.length());
		assertEquals(1, new File(subscription.getDownloadPath()).list().length);
		waitForOutcome("31", "downloaded");
	}

	@Test
	public void deletingARunningDownloadCancelsItAndFreesItsSlot() throws Exception {
		int slots = transferService.getNumberOfAvailableActiveTransferSlots();
		server.provider.set("filePause", "50");
		server.provider.set("delivery.41.title", "Show");
		server.provider.set("delivery.41.channel", "4");
		server.provider.set("delivery.41.files", "big.bin");
		Subscription subscription = subscribe(4, false, false);
		final Transfer transfer = transferOf(41);
		waitForFile(new File(subscription.getDownloadPath(), "#work_file#big.bin"));
		mainController.deleteTransfers(Collections.singletonList(transfer));
		server.provider.set("filePause", null);
		assertNull(transferService.getTransfer(transfer.getId()));
		waitForOutcome("41", "cancelled");
		waitFor("the slot back", new Callable<Boolean>() {
			public Boolean call() {
				return transferService.getNumberOfAvailableActiveTransferSlots() == slots;
			}
		});
		waitFor("the row gone from the transfers tab", new Callable<Boolean>() {
			public Boolean call() {
				for (Object shown : ThickClient.mainDialog.getTransfersPanel().getTransfersTable().getObjects()) {
					if (((Transfer) shown).getId() == transfer.getId()) {
						return false;
					}
				}
				return true;
			}
		});
	}

	@Test
	public void keepsTheOlderVersionWhenADeliveryOfTheSameNameComesAgain() throws Exception {
		FileUtils.writeStringToFile(new File(files, "report.txt"), "version 1", "UTF-8");
		server.provider.set("delivery.51.title", "Report");
		server.provider.set("delivery.51.channel", "5");
		server.provider.set("delivery.51.files", "report.txt");
		Subscription subscription = subscribe(5, false, true);
		waitForStatus(transferOf(51).getId(), Transfer.StatusType.SUCCESSFUL);
		File report = new File(subscription.getDownloadPath(), "report.txt");
		waitForFile(report);

		FileUtils.writeStringToFile(new File(files, "report.txt"), "version 2", "UTF-8");
		server.provider.set("delivery.52.title", "Report");
		server.provider.set("delivery.52.channel", "5");
		server.provider.set("delivery.52.files", "report.txt");
		subscriptionService.pollForNewDownloadTransfers();
		waitForStatus(transferOf(52).getId(), Transfer.StatusType.SUCCESSFUL);
		File second = new File(subscription.getDownloadPath(), "report-52.txt");
		waitForFile(second);
		assertEquals("version 1", FileUtils.readFileToString(report, "UTF-8"));
		assertEquals("version 2", FileUtils.readFileToString(second, "UTF-8"));
		assertEquals(2, new File(subscription.getDownloadPath()).list().length);
		waitForOutcome("52", "downloaded");
	}
}
