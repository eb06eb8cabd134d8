package com.talveno.mobilize.jte.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talveno.mobilize.jte.dao.ChildChannelUpdateHistoryDao;
import com.talveno.mobilize.jte.dao.SubscriptionDao;
import com.talveno.mobilize.jte.exception.HttpAuthenticationException;
import com.talveno.mobilize.jte.exception.ProviderTooOldException;
import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Subscription.SubscriptionStatusType;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration.AuthRetrySetting;
import com.talveno.mobilize.jte.service.ProxyConfiguration.ProxySetting;
import com.talveno.mobilize.jte.service.SubscriptionService.SaveAndPropagateAction;
import com.talveno.mobilize.jte.service.impl.ConfigurationServiceImpl;
import com.talveno.mobilize.jte.service.impl.HttpsServiceImpl;
import com.talveno.mobilize.jte.service.impl.SubscriptionServiceImpl;
import com.talveno.mobilize.jte.service.impl.VersionServiceImpl;
import com.talveno.mobilize.jte.service.listener.adapter.SubscriptionServiceListenerAdapter;
import com.talveno.mobilize.util.DDSCrypt;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.io.DatabaseIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.xml.sax.InputSource;

/**
 * The subscription jobs through the client's services, its Derby database and the started
 * stand-in: add, edit and delete, the checks the dialog makes, the provider-info poll, the
 * auth-retry timer and the preferences file.
 */
public class SubscriptionJobsTest extends ProviderStandInTest {

	protected ClassPathXmlApplicationContext context;
	protected SubscriptionDao subscriptionDao;
	protected SubscriptionServiceImpl service;
	protected HttpsServiceImpl httpsService;
	protected File settings;
	protected ConfigurationService configuration;
	protected final LinkedBlockingQueue<List<Subscription>> polls = new LinkedBlockingQueue<List<Subscription>>();
	protected final LinkedBlockingQueue<List<Subscription>> statusChanges = new LinkedBlockingQueue<List<Subscription>>();

	/** Settings kept in a file of the test's folder. */
	protected class Settings extends ConfigurationServiceImpl {
		@Override
		protected String getConfigurationPropertiesFilePath() {
			return settings.getPath();
		}
	}

	@Before
	public void openServices() throws Exception {
		System.setProperty("derby.stream.error.file", new File(folder.getRoot(), "derby.log").getPath());
		context = new ClassPathXmlApplicationContext("/META-INF/applicationContext-db.xml");
		PlatformFactory.createNewPlatformInstance((DataSource) context.getBean("dataSource")).alterTables(new DatabaseIO().read(
				new InputSource(getClass().getResourceAsStream("/META-INF/db-schema.xml"))), false);
		subscriptionDao = (SubscriptionDao) context.getBean("subscriptionDao");
		settings = new File(folder.getRoot(), "config.properties");
		FileUtils.writeStringToFile(settings, "build=1.0.0\n", "UTF-8");
		configuration = new Settings();
		((Settings) configuration).loadConfiguration();
		httpsService = new HttpsServiceImpl();
		httpsService.setConfigurationService(configuration);
		httpsService.init();
		VersionServiceImpl versionService = new VersionServiceImpl();
		versionService.setHttpsService(httpsService);
		service = new SubscriptionServiceImpl();
		service.setHttpsService(httpsService);
		service.setVersionService(versionService);
		service.setConfigurationService(configuration);
		service.setSubscriptionDao(subscriptionDao);
		service.setChildChannelUpdateHistoryDao((ChildChannelUpdateHistoryDao) context.getBean("childChannelUpdateHistoryDao"));
		service.addListener(new SubscriptionServiceListenerAdapter() {
			@Override
			public void handleDonePollingForNewDownloadTransfers(List<Subscription> changed, boolean newTransfersAdded) {
				polls.add(changed);
			}

			@Override
			public void handleSubscriptionsStatusChanged(List<Subscription> changed) {
				if (!changed.isEmpty()) {
					statusChanges.add(changed);
				}
			}
		});
		// the user has accepted the stand-in's certificate
		httpsService.connect(server.getUrl() + "/spring/api/version", "alice", "secret", true).getResponseCode();
	}

	@After
	public void closeServices() {
		context.close();
		try {
			DriverManager.getConnection("jdbc:derby:" + folder.getRoot().getPath() + "/home/.talveno/jte_db;shutdown=true");
		} catch (SQLException expected) {
			// Derby reports a shut-down database as an exception
		}
	}

	/** Run by ProviderStandInTest itself. */
	@Override
	public void readsProviderInfoAndChannelTreeOnceTheCertificateIsAccepted() {
	}

	/** A subscription to News as the dialog saves it: the password scrambled with the user name. */
	protected Subscription subscribe() {
		Subscription subscription = new Subscription();
		subscription.setName("Stand-in");
		subscription.setMxServerURL(server.getUrl());
		subscription.setUsername("alice");
		subscription.setPassword(new DDSCrypt().encryptWrapper("alice", "secret"));
		subscription.setCategoryId(1);
		subscription.setChannelName("News");
		subscription.setDownloadPath(folder.getRoot().getPath());
		subscription.setEnableDownload(true);
		assertEquals(SaveAndPropagateAction.INSERT, service.saveAndPropagate(subscription));
		return subscription;
	}

	protected List<Subscription> poll() throws Exception {
		service.pollForNewDownloadTransfers();
		List<Subscription> changed = polls.poll(20, TimeUnit.SECONDS);
		assertTrue("poll not done in time", changed != null);
		return changed;
	}

	@Test
	public void addEditAndDeleteASubscription() throws Exception {
		assertTrue(service.hasAvailableSubscriptionSlot());
		Subscription subscription = subscribe();
		// the stored, scrambled password is what the client signs in with
		Provider provider = new Provider(subscription);
		service.updateProviderInfo(provider, false);
		assertTrue(provider.getIsLicensed());
		subscription.setApiVersion(provider.getApiVersion());
		assertTrue(service.canUserSendPackages(subscription));
		assertEquals("News", service.getChannelsList(subscription).get(0).getName());

		subscription.setChannelName("Headlines");
		assertEquals(SaveAndPropagateAction.UPDATE, service.saveAndPropagate(subscription));
		assertEquals("Headlines", service.getSubscription(subscription.getId()).getChannelName());
		assertTrue(poll().isEmpty());
		assertEquals(SubscriptionStatusType.GOOD, service.getSubscription(subscription.getId()).getProviderStatus());

		service.deleteSubscriptions(service.getAllSubscriptions());
		assertTrue(service.getAllSubscriptions().isEmpty());
	}

	@Test
	public void aSubscribedGrandchildIsFound() throws Exception {
		server.provider.set("channel.3.name", "Football");
		server.provider.set("channel.3.parent", "2");
		server.provider.set("channel.3.readers", "alice");
		Subscription news = subscribe();
		news.setApiVersion("2.0.0");
		assertFalse(service.isSubscribedToChild(news));
		Subscription football = subscribe();
		football.setCategoryId(3);
		service.saveAndPropagate(football);
		assertTrue(service.isSubscribedToChild(news));
	}

	@Test
	public void theDialogChecksRefuseWrongPasswordOldProviderAndNoLicence() throws Exception {
		Provider provider = new Provider();
		provider.setMxServerUrl(server.getUrl());
		provider.setUsername("alice");
		provider.setPassword("wrong");
		try {
			service.updateProviderInfo(provider, false);
			fail("a wrong password was taken");
		} catch (HttpAuthenticationException expected) {
		}
		provider.setPassword("secret");
		server.provider.set("licensedFeatures", null);
		service.updateProviderInfo(provider, false);
		assertFalse(provider.getIsLicensed());
		server.provider.set("apiVersion", null);
		try {
			service.updateProviderInfo(provider, false);
			fail("a provider without the API version call was taken");
		} catch (ProviderTooOldException expected) {
		}
	}

	@Test
	public void noFreeSlotOnceTheMaximumIsStored() throws Exception {
		for (int i = 0; i < SubscriptionServiceImpl.MAXIMUM_NUMBER_OF_SUBSCRIPTIONS; i++) {
			Subscription subscription = new Subscription();
			subscription.setMxServerURL(server.getUrl());
			subscription.setCategoryId(i);
			subscriptionDao.save(subscription);
		}
		assertFalse(service.hasAvailableSubscriptionSlot());
	}

	@Test
	public void providerInfoPollMarksAWithdrawnLicence() throws Exception {
		Subscription subscription = subscribe();
		server.provider.set("licensedFeatures", null);
		service.pollForProviderInfo();
		assertEquals(SubscriptionStatusType.LICENSE_PROBLEM, statusChanges.poll(5, TimeUnit.SECONDS).get(0).getProviderStatus());
		assertEquals(SubscriptionStatusType.LICENSE_PROBLEM, service.getSubscription(subscription.getId()).getProviderStatus());
		assertEquals("2.0.0", service.getSubscription(subscription.getId()).getApiVersion());

		server.provider.set("licensedFeatures", "239");
		service.pollForProviderInfo();
		assertEquals(SubscriptionStatusType.GOOD, service.getSubscription(subscription.getId()).getProviderStatus());
	}

	@Test
	public void authRetryTimerRestoresASubscriptionWhosePasswordWasRefused() throws Exception {
		AuthRetryConfiguration retry = service.getAuthRetryConfiguration();
		retry.setAuthRetrySetting(AuthRetrySetting.ENABLE_AUTH_RETRY);
		retry.setRetryInterval("0");
		retry.setRetryAttepts("1000");
		configuration.setAuthRetryConfiguration(retry);
		Subscription subscription = subscribe();
		service.reloadGoodSubscriptionIdsFromDb();
		server.provider.set("user.alice.password", "changed");
		// the third refusal in a row suspends the subscription and starts the timer
		assertEquals(SubscriptionStatusType.CONNECTION_PROBLEM, poll().get(0).getProviderStatus());
		poll();
		assertEquals(SubscriptionStatusType.SUSPEND_PASSWORD, poll().get(0).getProviderStatus());
		server.provider.set("user.alice.password", "secret");
		long deadline = System.currentTimeMillis() + 20000;
		while (service.getSubscription(subscription.getId()).getProviderStatus() != SubscriptionStatusType.GOOD) {
			assertTrue("the timer did not restore the subscription", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	@Test
	public void preferencesAreReadBackOnTheNextStart() throws Exception {
		Settings saved = new Settings();
		saved.loadConfiguration();
		saved.setNumberOfConcurrentDownloads(3);
		ProxyConfiguration proxy = saved.getProxyConfiguration();
		proxy.setProxySetting(ProxySetting.MANUAL_PROXY);
		proxy.setServer("proxy.example");
		saved.setProxyConfiguration(proxy);
		AuthRetryConfiguration retry = saved.getAuthRetryConfiguration();
		retry.setAuthRetrySetting(AuthRetrySetting.ENABLE_AUTH_RETRY);
		retry.setRetryInterval("7");
		saved.setAuthRetryConfiguration(retry);
		saved.storeConfiguration();

		Settings read = new Settings();
		read.loadConfiguration();
		assertEquals(3, read.getNumberOfConcurrentDownloads());
		assertEquals("proxy.example", read.getProxyConfiguration().getServer());
		assertEquals("7", read.getAuthRetryConfiguration().getRetryInterval());
		// the stored build stays, so the next start is not taken for a new installation
		assertTrue(FileUtils.readFileToString(settings, "UTF-8").contains("build=1.0.0"));
	}
}
