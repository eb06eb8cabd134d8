package com.talveno.mobilize.jte.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talveno.mobilize.jte.exception.ObjectNotFoundException;
import com.talveno.mobilize.jte.model.ChildChannelUpdateHistory;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Subscription.SubscriptionStatusType;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.model.Transfer.StatusType;
import com.talveno.mobilize.jte.model.Transfer.TransferDownloadQuality;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.io.DatabaseIO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.xml.sax.InputSource;

/**
 * The DAOs on the embedded Derby database of the program's db context, with the data folder
 * (user.home, as ThickClient sets it) in a temporary folder and the schema applied the way
 * InitializationServiceImpl applies it.
 */
public class DerbyDaoTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static String savedHome;
	private static ClassPathXmlApplicationContext context;
	private static SubscriptionDao subscriptionDao;
	private static TransferDao transferDao;
	private static ChildChannelUpdateHistoryDao historyDao;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void createDatabase() throws Exception {
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getPath());
		System.setProperty("derby.stream.error.file", new File(home.getRoot(), "derby.log").getPath());
		context = new ClassPathXmlApplicationContext("/META-INF/applicationContext-db.xml");
		assertFalse("the context alone opens no database", new File(home.getRoot(), ".talveno/jte_db").exists());
		DataSource dataSource = (DataSource) context.getBean("dataSource");
		PlatformFactory.createNewPlatformInstance(dataSource).alterTables(new DatabaseIO().read(
				new InputSource(DerbyDaoTest.class.getResourceAsStream("/META-INF/db-schema.xml"))), false);
		assertTrue(new File(home.getRoot(), ".talveno/jte_db").isDirectory());
		subscriptionDao = (SubscriptionDao) context.getBean("subscriptionDao");
		transferDao = (TransferDao) context.getBean("transferDao");
		historyDao = (ChildChannelUpdateHistoryDao) context.getBean("childChannelUpdateHistoryDao");
		jdbc = new JdbcTemplate(dataSource);
	}

	@AfterClass
	public static void closeDatabase() {
		context.close();
		try {
			DriverManager.getConnection("jdbc:derby:" + home.getRoot().getPath() + "/.talveno/jte_db;shutdown=true");
		} catch (SQLException expected) {
			// Derby reports a shut-down database as an exception
		}
		System.setProperty("user.home", savedHome);
	}

	private static Subscription newSubscription(String name, String url) {
		Subscription subscription = new Subscription();
		subscription.setName(name);
		subscription.setMxServerURL(url);
		subscription.setUsername("user");
		subscription.setPassword("secret");
		subscription.setCategoryId(7);
		subscription.setProviderStatus(SubscriptionStatusType.GOOD);
		subscription.setEnableDownload(true);
		return subscription;
	}

	private static Transfer newTransfer(Subscription subscription, StatusType status, Timestamp createdOn) {
		Transfer transfer = new Transfer();
		transfer.setSubscriptionId(subscription.getId());
		transfer.setPackageName("package");
		transfer.setStatus(status.name());
		transfer.setCreatedOn(createdOn);
		return transfer;
	}

	@Test
	public void subscriptionIsSavedFoundUpdatedAndDeleted() throws Exception {
		Subscription subscription = newSubscription("news", "https://provider.test/a");
		Timestamp polled = new Timestamp(System.currentTimeMillis());
		subscription.setLastUpdatedOn(polled);
		subscription.setMarkedDeleted(true);
		assertEquals(-1, subscription.getId());
		long id = subscriptionDao.save(subscription).getId();
		assertNotEquals(-1, id);

		Subscription found = subscriptionDao.get(id);
		assertEquals("news", found.getName());
		assertEquals("https://provider.test/a", found.getMxServerURL());
		assertEquals(7, found.getCategoryId());
		assertEquals(SubscriptionStatusType.GOOD, found.getProviderStatus());
		assertEquals(TransferDownloadQuality.NONE, found.getLastDownloadQuality());
		assertEquals(polled, found.getLastUpdatedOn());
		assertTrue(found.getEnableDownload());
		assertFalse(found.getEnableUpload());
		assertTrue(found.getPollForChildren());
		assertFalse("markedDeleted is not stored", found.isMarkedDeleted());
		assertEquals("1.0.0", found.getApiVersion());
		assertEquals(id, subscriptionDao.getByName("news").getId());

		found.setName("sport");
		found.setEnableUpload(true);
		found.setUploadPath("/up");
		subscriptionDao.updateFieldsEditableFromUi(found);
		subscriptionDao.updateLastDownloadInfo(id, polled, TransferDownloadQuality.UDP);
		subscriptionDao.updateApiVersion("https://provider.test/a", "2.1.0");
		subscriptionDao.updateProviderStatus("https://provider.test/a", SubscriptionStatusType.SUSPEND_CERT);
		Subscription updated = subscriptionDao.get(id);
		assertEquals("sport", updated.getName());
		assertTrue(updated.getEnableUpload());
		assertEquals("/up", updated.getUploadPath());
		assertEquals(TransferDownloadQuality.UDP, updated.getLastDownloadQuality());
		assertEquals("2.1.0", updated.getApiVersion());
		assertEquals(SubscriptionStatusType.SUSPEND_CERT, updated.getProviderStatus());
		assertEquals(Collections.singleton(id), subscriptionDao.getSubscriptionIdsByProviderUrl("https://provider.test/a"));
		assertEquals(Collections.singleton(id),
				subscriptionDao.getIdsByProviderStatuses(Arrays.asList(SubscriptionStatusType.SUSPEND_CERT)));

		updated.setCategoryName("Sport");
		subscriptionDao.save(updated);
		assertEquals("Sport", subscriptionDao.get(id).getCategoryName());

		subscriptionDao.delete(updated);
		assertNull(subscriptionDao.get(id));
		assertNull(subscriptionDao.getByName("sport"));
	}

	@Test(expected = ObjectNotFoundException.class)
	public void savingAnObjectWhoseRowIsGoneFails() throws Exception {
		Subscription subscription = subscriptionDao.save(newSubscription("gone", "https://provider.test/g"));
		subscriptionDao.delete(subscription.getId());
		subscriptionDao.save(subscription);
	}

	@Test
	public void aRowThatCannotBeReadFailsTheRead() throws Exception {
		// e.g. a status this version does not know
		long id = subscriptionDao.save(newSubscription("unknown status", "https://provider.test/u")).getId();
		jdbc.update("update Subscription set providerStatus = ? where id = ?", "RETIRED", id);
		try {
			subscriptionDao.get(id);
			fail("a part-filled subscription was returned");
		} catch (DataAccessException expected) {
		} finally {
			subscriptionDao.delete(id);
		}
	}

	@Test
	public void transfersAreJoinedWithTheirSubscriptionAndFollowTheirStatus() throws Exception {
		Subscription subscription = subscriptionDao.save(newSubscription("films", "https://provider.test/t"));
		Subscription suspended = newSubscription("suspended", "https://provider.test/t");
		suspended.setProviderStatus(SubscriptionStatusType.SUSPEND_PASSWORD);
		subscriptionDao.save(suspended);
		long now = System.currentTimeMillis();
		Transfer pending = transferDao.save(newTransfer(subscription, StatusType.PENDING, new Timestamp(now)));
		Transfer old = transferDao.save(newTransfer(subscription, StatusType.SUCCESSFUL, new Timestamp(now - 40L * 86400000)));
		transferDao.save(newTransfer(suspended, StatusType.PENDING, new Timestamp(now)));

		Transfer found = transferDao.get(pending.getId());
		assertEquals("films", found.getSubscriptionName());
		assertEquals(StatusType.PENDING.name(), found.getStatus());
		assertEquals(-1, found.getPackageId());
		assertTrue(found.isDownload());

		List<Transfer> candidates = transferDao.getPendingTransferCandidates(5,
				new java.util.HashSet<Long>(Arrays.asList(subscription.getId(), suspended.getId())));
		assertEquals(1, candidates.size());
		assertEquals(pending.getId(), candidates.get(0).getId());

		List<Transfer> visible = transferDao.getAllVisible(30);
		assertTrue(visible.stream().anyMatch(t -> t.getId() == pending.getId()));
		assertFalse(visible.stream().anyMatch(t -> t.getId() == old.getId()));

		Timestamp completed = new Timestamp(now + 1000);
		transferDao.updatePostTransfer(pending.getId(), StatusType.SUCCESSFUL, completed, 2048);
		found = transferDao.get(pending.getId());
		assertEquals(StatusType.SUCCESSFUL.name(), found.getStatus());
		assertEquals(completed, found.getCompletedOn());
		assertEquals(2048, found.getBytesSaved());
		assertEquals(2, transferDao.getTransfersByStatusList(Arrays.asList(StatusType.SUCCESSFUL)).size());

		found.setPackageId(12);
		found.setStatus(StatusType.DELIVERING.name());
		transferDao.save(found);
		assertEquals(1, transferDao.getCandidatesForDeliveryStatusUpdate().size());
		assertTrue(transferDao.get(pending.getId()).isUpload());

		transferDao.deleteTransfersForSubscription(subscription);
		assertEquals(0, transferDao.getTransfersForSubscription(subscription).size());
		assertEquals(1, transferDao.getTransfersForSubscription(suspended).size());
	}

	@Test
	public void childChannelHistoryIsKeptPerSubscriptionAndChannel() throws Exception {
		ChildChannelUpdateHistory history = new ChildChannelUpdateHistory();
		history.setSubscriptionId(41);
		history.setChannelId(3);
		history.setLastUpdatedOn(new Timestamp(1000000));
		historyDao.save(history);
		ChildChannelUpdateHistory other = new ChildChannelUpdateHistory();
		other.setSubscriptionId(41);
		other.setChannelId(4);
		historyDao.save(other);

		ChildChannelUpdateHistory found = historyDao.getChildChannelUpdateHistoryBySubscriptionId(41, 3);
		assertEquals(history.getId(), found.getId());
		assertEquals(new Timestamp(1000000), found.getLastUpdatedOn());
		assertNull(historyDao.getChildChannelUpdateHistoryBySubscriptionId(41, 5));

		found.setLastSkippedUpdatedOn(new Timestamp(2000000));
		historyDao.save(found);
		assertEquals(new Timestamp(2000000), historyDao.get(found.getId()).getLastSkippedUpdatedOn());

		historyDao.deleteChildChannelUpdateHistoryBySubscriptionId(41);
		assertNull(historyDao.getChildChannelUpdateHistoryBySubscriptionId(41, 3));
		assertNull(historyDao.getChildChannelUpdateHistoryBySubscriptionId(41, 4));
	}

	@Test
	public void insertRecoversWhenTheIdentityFallsBehindTheStoredIds() throws Exception {
		Subscription subscription = subscriptionDao.save(newSubscription("first", "https://provider.test/i"));
		jdbc.execute("alter table Subscription alter column id restart with " + subscription.getId());
		Subscription next = subscriptionDao.save(newSubscription("second", "https://provider.test/i"));
		assertTrue(next.getId() > subscription.getId());
		assertEquals("second", subscriptionDao.get(next.getId()).getName());
	}
}
