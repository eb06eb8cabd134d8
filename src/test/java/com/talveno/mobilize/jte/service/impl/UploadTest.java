package com.talveno.mobilize.jte.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.dao.ChildChannelUpdateHistoryDao;
import com.talveno.mobilize.jte.dao.SubscriptionDao;
import com.talveno.mobilize.jte.dao.TransferDao;
import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Subscription.SubscriptionStatusType;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.listener.adapter.TransferAndSubscriptionServiceListenerAdapter;
import com.talveno.mobilize.util.DDSCrypt;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.io.DatabaseIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.xml.sax.InputSource;

import standin.agent.TransferAgent;
import standin.provider.ProviderServer;

/**
 * Uploads through the client's own services (Derby, watch-folder monitor, stock Windows rules file,
 * transfer service and engine) to the stand-in provider and transfer agent.
 */
public class UploadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected String savedHome;
	protected ClassPathXmlApplicationContext context;
	protected TransferAgent agent;
	protected ProviderServer server;
	protected File agentRoot, uploadFolder;
	protected SubscriptionServiceImpl subscriptionService;
	protected TransferServiceImpl transferService;
	protected UploadDirectoriesMonitoringServiceImpl monitor;
	protected final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		savedHome = System.getProperty("user.home");
		File home = folder.newFolder("home");
		System.setProperty("user.home", home.getPath());
		System.setProperty("derby.stream.error.file", new File(folder.getRoot(), "derby.log").getPath());
		ThickClient.setTrustStoreFilePath(new File(folder.getRoot(), "truststore").getPath());
		agentRoot = folder.newFolder("agent");
		agent = new TransferAgent(agentRoot, 0, "alice", "secret");
		File data = folder.newFile("provider.properties");
		FileUtils.writeStringToFile(data, "apiVersion=2.0.0\nlicensedFeatures=239\nuser.alice.password=secret\n"
				+ "channel.1.name=News\nchannel.1.publishers=alice\nchannel.2.name=Sport\n"
				+ "agentRoot=agent\nagentUrl=mxtcp://127.0.0.1:" + agent.getPort() + "/\n", "UTF-8");
		server = new ProviderServer(data, null);

		context = new ClassPathXmlApplicationContext("/META-INF/applicationContext-db.xml");
		DataSource dataSource = (DataSource) context.getBean("dataSource");
		PlatformFactory.createNewPlatformInstance(dataSource).alterTables(new DatabaseIO().read(
				new InputSource(getClass().getResourceAsStream("/META-INF/db-schema.xml"))), false);

		ConfigurationServiceImpl configurationService = new ConfigurationServiceImpl();
		HttpsServiceImpl httpsService = new HttpsServiceImpl();
		httpsService.setConfigurationService(configurationService);
		httpsService.init();
		VersionServiceImpl versionService = new VersionServiceImpl();
		versionService.setHttpsService(httpsService);
		subscriptionService = new SubscriptionServiceImpl();
		subscriptionService.setSubscriptionDao((SubscriptionDao) context.getBean("subscriptionDao"));
		subscriptionService.setChildChannelUpdateHistoryDao((ChildChannelUpdateHistoryDao) context.getBean("childChannelUpdateHistoryDao"));
		subscriptionService.setHttpsService(httpsService);
		subscriptionService.setConfigurationService(configurationService);
		subscriptionService.setVersionService(versionService);
		final File rules = new File(folder.getRoot(), "rules.xml");
		FileUtils.copyInputStreamToFile(getClass().getResourceAsStream("/rules.xml.win"), rules);
		PackageCreationRuleServiceImpl packageCreationRuleService = new PackageCreationRuleServiceImpl() {
			@Override
			public String getPackageCreationRulesFilePath() {
				return rules.getPath();
			}
		};
		packageCreationRuleService.init();
		transferService = new TransferServiceImpl();
		transferService.setTransferDao((TransferDao) context.getBean("transferDao"));
		transferService.setSubscriptionService(subscriptionService);
		transferService.setConfigurationService(configurationService);
		transferService.setPackageCreationRuleService(packageCreationRuleService);
		transferService.setHttpsService(httpsService);
		subscriptionService.addListener(transferService);
		transferService.addListener(new TransferAndSubscriptionServiceListenerAdapter() {
			public void handlePostUpload(Transfer transfer, Subscription subscription, Transfer.StatusType status) {
				events.add("upload " + status);
			}

			public void handleUploadDeliverySuccess(Transfer transfer, Subscription subscription) {
				events.add("delivered");
			}

			public void handleUploadDeliveryFailure(Transfer transfer, boolean aclProblem) {
				events.add("delivery failed" + (aclProblem ? " (acl)" : ""));
			}
		});
		monitor = new UploadDirectoriesMonitoringServiceImpl();
		monitor.setConfigurationService(configurationService);
		monitor.setSubscriptionService(subscriptionService);
		monitor.setTransferService(transferService);
		monitor.setPackageCreationRuleService(packageCreationRuleService);
		monitor.setFileReadinessService(new FileReadinessServiceImpl());
		transferService.addListener(monitor);

		// the subscription dialog accepts the provider's certificate first
		Provider provider = new Provider();
		provider.setMxServerUrl(server.getUrl());
		provider.setUsername("alice");
		provider.setPassword("secret");
		subscriptionService.updateProviderInfo(provider, true);
		uploadFolder = folder.newFolder("outbox");
	}

	@After
	public void tearDown() throws Exception {
		for (Transfer transfer : transferService.getAllTransfers()) {
			if (transfer.getUploadPath() != null) {
				FileUtils.deleteQuietly(new File(transfer.getUploadPath()));
			}
		}
		server.close();
		agent.close();
		context.close();
		try {
			DriverManager.getConnection("jdbc:derby:" + System.getProperty("user.home") + "/.talveno/jte_db;shutdown=true");
		} catch (SQLException expected) {
			// Derby reports a shut-down database as an exception
		}
		System.setProperty("user.home", savedHome);
	}

	protected Subscription subscribe(long channel) throws Exception {
		Subscription subscription = new Subscription();
		subscription.setName("uploads");
		subscription.setMxServerURL(server.getUrl());
		subscription.setUsername("alice");
		// stored scrambled, as the subscription dialog saves it
		subscription.setPassword(new DDSCrypt().encryptWrapper("alice", "secret"));
		subscription.setApiVersion("2.0.0");
		subscription.setCategoryId(channel);
		subscription.setDownloadPath(folder.newFolder("inbox").getPath());
		subscription.setUploadPath(uploadFolder.getPath());
		subscription.setEnableUpload(true);
		subscription.setProviderStatus(SubscriptionStatusType.GOOD);
		subscription = subscriptionService.saveSubscription(subscription);
		subscriptionService.reloadGoodSubscriptionIdsFromDb();
		monitor.startOrUpdateMonitoringSubscription(subscription);
		return subscription;
	}

	/** Two scans of an unchanged folder make the package; returns its transfer. */
	protected Transfer scanTwice(Subscription subscription) throws Exception {
		monitor.scan(subscription);
		monitor.scan(subscription);
		List<Transfer> transfers = transferService.getAllTransfers();
		assertEquals(1, transfers.size());
		return transfers.get(0);
	}

	/** Runs the pending upload and waits until its delivery is started or refused and told of. */
	protected Transfer upload(Transfer transfer, int events) throws Exception {
		transferService.processPendingTransfers();
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline && (transfer.getStatus().equals("PENDING") || transfer.getStatus().equals("ACTIVE")
				|| (transfer.getStatus().equals("DELIVERING") && transfer.getDeliveryId() <= 0) || this.events.size() < events)) {
			Thread.sleep(50);
			transfer = transferService.getTransfer(transfer.getId());
		}
		return transfer;
	}

	@Test
	public void folderArrivesIntactInTheSandboxAndIsDelivered() throws Exception {
		Subscription subscription = subscribe(1);
		File shoot = new File(uploadFolder, "shoot");
		FileUtils.writeStringToFile(new File(shoot, "a.txt"), "first", "UTF-8");
		FileUtils.writeStringToFile(new File(shoot, "takes/b.bin"), "second take", "UTF-8");
		Transfer transfer = upload(scanTwice(subscription), 1);
		assertFalse("the folder left the upload folder", shoot.exists());
		assertEquals("DELIVERING", transfer.getStatus());
		// the delivery names the sandbox the agent gave the engine
		String sandboxPath = server.provider.get("delivery." + transfer.getDeliveryId() + ".agentUploadPath");
		assertEquals("/package-" + transfer.getPackageId(), sandboxPath);
		File sandbox = new File(agentRoot, sandboxPath);
		assertEquals("first", FileUtils.readFileToString(new File(sandbox, "shoot/a.txt"), "UTF-8"));
		assertEquals("second take", FileUtils.readFileToString(new File(sandbox, "shoot/takes/b.bin"), "UTF-8"));

		transferService.processUploadDeliveryStatuses();
		assertEquals("SUCCESSFUL", transferService.getTransfer(transfer.getId()).getStatus());
		assertEquals("[upload DELIVERING, delivered]", events.toString());
	}

	@Test
	public void agentRefusingThePasswordFailsTheUpload() throws Exception {
		try (TransferAgent other = new TransferAgent(agentRoot, 0, "alice", "other")) {
			server.provider.set("agentUrl", "mxtcp://127.0.0.1:" + other.getPort() + "/");
			FileUtils.writeStringToFile(new File(uploadFolder, "clip.mov"), "frames", "UTF-8");
			Transfer transfer = upload(scanTwice(subscribe(1)), 1);
			assertEquals("FAILURE", transfer.getStatus());
			assertEquals("[upload FAILURE]", events.toString());
		}
	}

	@Test
	public void rulesFileLeavesTmpFilesInTheUploadFolder() throws Exception {
		Subscription subscription = subscribe(1);
		FileUtils.writeStringToFile(new File(uploadFolder, "draft.tmp"), "scratch", "UTF-8");
		FileUtils.writeStringToFile(new File(uploadFolder, "notes.txt"), "notes", "UTF-8");
		Transfer transfer = scanTwice(subscription);
		assertEquals("notes.txt", transfer.getPackageName());
		assertTrue(new File(transfer.getUploadPath(), "notes.txt").isFile());
		assertTrue(new File(uploadFolder, "draft.tmp").isFile());
		monitor.scan(subscription);
		monitor.scan(subscription);
		assertEquals("no package from the .tmp file", 1, transferService.getAllTransfers().size());
	}

	@Test
	public void refusedDeliveryIsAnAclProblem() throws Exception {
		// alice may not publish to channel 2
		Subscription subscription = subscribe(2);
		FileUtils.writeStringToFile(new File(uploadFolder, "clip.mov"), "frames", "UTF-8");
		Transfer transfer = upload(scanTwice(subscription), 2);
		assertEquals("DELIVERY_FAILURE", transfer.getStatus());
		assertEquals("[upload DELIVERING, delivery failed (acl)]", events.toString());
		transferService.processUploadDeliveryStatuses();
		assertEquals("not uploaded again", "DELIVERY_FAILURE", transferService.getTransfer(transfer.getId()).getStatus());
	}
}
