package com.talveno.mobilize.jte.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.exception.BadCertException;
import com.talveno.mobilize.jte.model.Channel;
import com.talveno.mobilize.jte.model.Provider;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.impl.ConfigurationServiceImpl;
import com.talveno.mobilize.jte.service.impl.HttpsServiceImpl;
import com.talveno.mobilize.jte.service.impl.SubscriptionServiceImpl;
import com.talveno.mobilize.jte.service.impl.VersionServiceImpl;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.provider.ProviderServer;

/**
 * The client's own services against the stand-in provider: its unknown certificate is refused,
 * then accepted, and the API version, licence and channel tree are read.
 */
public class ProviderStandInTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected String savedHome, savedTrustStore, savedTrustStorePassword;
	protected ProviderServer server;

	@Before
	public void startProvider() throws Exception {
		// ThickClient's data folder follows user.home when it is first loaded
		savedHome = System.getProperty("user.home");
		savedTrustStore = System.getProperty("javax.net.ssl.trustStore");
		savedTrustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
		System.setProperty("user.home", folder.newFolder("home").getPath());
		ThickClient.setTrustStoreFilePath(new File(folder.getRoot(), "truststore").getPath());

		File data = folder.newFile("provider.properties");
		FileWriter writer = new FileWriter(data);
		writer.write("apiVersion=2.0.0\nlicensedFeatures=239\nuser.alice.password=secret\n"
				+ "channel.1.name=News\nchannel.1.readers=alice\nchannel.1.publishers=alice\n"
				+ "channel.2.name=Sport\nchannel.2.parent=1\nchannel.2.readers=alice\n");
		writer.close();
		server = new ProviderServer(data, null);
	}

	@After
	public void stopProvider() throws Exception {
		server.close();
		System.setProperty("user.home", savedHome);
		restore("javax.net.ssl.trustStore", savedTrustStore);
		restore("javax.net.ssl.trustStorePassword", savedTrustStorePassword);
	}

	protected void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	@Test
	public void readsProviderInfoAndChannelTreeOnceTheCertificateIsAccepted() throws Exception {
		HttpsServiceImpl httpsService = new HttpsServiceImpl();
		httpsService.setConfigurationService(new ConfigurationServiceImpl());
		httpsService.init();
		VersionServiceImpl versionService = new VersionServiceImpl();
		versionService.setHttpsService(httpsService);
		SubscriptionServiceImpl subscriptionService = new SubscriptionServiceImpl();
		subscriptionService.setHttpsService(httpsService);
		subscriptionService.setVersionService(versionService);

		Provider provider = new Provider();
		provider.setMxServerUrl(server.getUrl());
		provider.setUsername("alice");
		provider.setPassword("secret");
		try {
			subscriptionService.updateProviderInfo(provider, false);
			fail("an unknown certificate was trusted");
		} catch (BadCertException expected) {
		}
		subscriptionService.updateProviderInfo(provider, true);
		assertEquals("2.0.0", provider.getApiVersion());
		assertTrue(provider.getIsLicensed());

		Subscription subscription = new Subscription();
		subscription.setMxServerURL(server.getUrl());
		subscription.setUsername("alice");
		subscription.setPassword("secret");
		subscription.setApiVersion(provider.getApiVersion());
		List<Channel> channels = subscriptionService.getChannelsList(subscription);
		assertEquals(1, channels.size());
		assertEquals("News", channels.get(0).getName());
		assertTrue(channels.get(0).getCanPublish());
		Channel sport = channels.get(0).getChildren().get(0);
		assertEquals(Long.valueOf(2), sport.getId());
		assertTrue(sport.getCanRead());
		assertFalse(sport.getCanPublish());
	}
}
