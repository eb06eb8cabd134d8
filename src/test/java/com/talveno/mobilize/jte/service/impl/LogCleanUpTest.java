package com.talveno.mobilize.jte.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talveno.mobilize.jte.service.ConfigurationService;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The start-up clean-up removes engine log files ("sigitc" in the name) older than the
 * retention days of the user's config.properties, in the log folder and below it, and keeps newer
 * ones and every other file.
 */
public class LogCleanUpTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected String savedHome;
	protected InitializationServiceImpl initializationService;

	@Before
	public void registerServices() throws Exception {
		// ThickClient's data folder follows user.home when it is first loaded
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", folder.newFolder("home").getPath());

		StaticApplicationContext context = new StaticApplicationContext();
		context.getBeanFactory().registerSingleton("logFile", folder.newFolder("log"));
		context.getBeanFactory().registerSingleton("configurationService", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ConfigurationService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getLogRetentionInDays") ? 30 : null;
					}
				}));
		ServiceFactoryImpl.instance = null;
		new ServiceFactoryImpl(context);

		final File settings = folder.newFile("config.properties");
		FileWriter writer = new FileWriter(settings);
		writer.write("logRetentionInDays=5\n");
		writer.close();
		initializationService = new InitializationServiceImpl() {
			@Override
			protected File getUserPropertiesFile() {
				return settings;
			}
		};
	}

	@After
	public void stopTimer() throws Exception {
		Field timer = InitializationServiceImpl.class.getDeclaredField("timer");
		timer.setAccessible(true);
		if (timer.get(initializationService) != null) {
			((Timer) timer.get(initializationService)).cancel();
		}
		ServiceFactoryImpl.instance = null;
		System.setProperty("user.home", savedHome);
	}

	protected File logFile(String path, int daysOld) throws Exception {
		File file = new File(folder.getRoot(), "log/" + path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		file.setLastModified(System.currentTimeMillis() - daysOld * 24L * 3600 * 1000);
		return file;
	}

	@Test
	public void removesEngineLogsOlderThanTheRetentionAndKeepsTheRest() throws Exception {
		File old = logFile("sigitc_1.log", 6);
		File oldBelow = logFile("transfers/sigitc_2.log", 9);
		File recent = logFile("sigitc_3.log", 4);
		File otherOld = logFile("talveno.log", 40);

		initializationService.cleanUpLogFiles();

		long deadline = System.currentTimeMillis() + 10000;
		while ((old.exists() || oldBelow.exists()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertFalse(old.exists());
		assertFalse(oldBelow.exists());
		assertTrue(recent.exists());
		assertTrue(otherOld.exists());
	}
}
