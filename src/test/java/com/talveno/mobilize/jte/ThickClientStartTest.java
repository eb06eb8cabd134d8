package com.talveno.mobilize.jte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Starts the client the way the README does, in its own JVM with user.home in a fresh folder, and
 * a second one beside it. Needs a display (DISPLAY, e.g. Xvfb); skipped without one. The second
 * instance runs first (name order): the other test stops the first instance to read its database.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ThickClientStartTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	protected static File home;
	protected static Process primary;

	@BeforeClass
	public static void startPrimary() throws Exception {
		assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		home = folder.newFolder("home");
		primary = start("first");
		File settings = new File(home, ".talveno/config.properties");
		File log = new File(home, ".talveno/log/talveno.log");
		// the settings are written during initialisation; the log names the registration monitor once the UI runs
		long deadline = System.currentTimeMillis() + 90000;
		while (!(settings.isFile() && log.isFile() && FileUtils.readFileToString(log, "UTF-8").contains("Checking for new updates to apply"))) {
			assertTrue("first instance ended early", primary.isAlive());
			assertTrue("first instance not started in time", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void stopPrimary() throws Exception {
		if (primary != null) {
			primary.destroy();
			primary.waitFor(30, TimeUnit.SECONDS);
		}
	}

	protected static Process start(String name, String... args) throws IOException {
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String[] command = new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home.getPath(), "-cp", classPath, ThickClient.class.getName() };
		String[] all = new String[command.length + args.length];
		System.arraycopy(command, 0, all, 0, command.length);
		System.arraycopy(args, 0, all, command.length, args.length);
		return new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), name + ".out")).start();
	}

	@Test
	public void startFromFreshFolderCreatesSettingsAndDatabase() throws Exception {
		Properties settings = new Properties();
		FileInputStream input = new FileInputStream(new File(home, ".talveno/config.properties"));
		settings.load(input);
		input.close();
		assertEquals("1.0.0", settings.getProperty("build"));
		assertEquals("30", settings.getProperty("logRetentionInDays"));
		assertTrue(new File(home, ".talveno/rules/rules.xml").isFile());

		// the database is read once the client has let it go
		stopPrimary();
		primary = null;
		Connection connection = DriverManager.getConnection("jdbc:derby:" + new File(home, ".talveno/jte_db").getPath());
		try {
			ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[] { "TABLE" });
			StringBuilder names = new StringBuilder();
			while (tables.next()) {
				names.append(tables.getString("TABLE_NAME")).append(' ');
			}
			assertTrue(names.toString(), names.toString().contains("SUBSCRIPTION "));
			assertTrue(names.toString(), names.toString().contains("TRANSFER "));
		} finally {
			connection.close();
			try {
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (Exception expected) {
				// Derby reports a clean shutdown as an exception
			}
		}
	}

	@Test
	public void secondInstanceHandsItsRegistrationToTheFirstAndExits() throws Exception {
		assumeTrue(primary != null);
		File registration = folder.newFile("registration.xml");
		FileWriter writer = new FileWriter(registration);
		writer.write("<registration><username>alice</username><providerUrl>https://localhost/mx</providerUrl></registration>");
		writer.close();

		Process second = start("second", registration.getPath());
		assertTrue("second instance did not exit", second.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		assertTrue("first instance stopped", primary.isAlive());

		// the first instance takes the registration out of ~/.talveno/reg and opens the dialog
		File log = new File(home, ".talveno/log/talveno.log");
		long deadline = System.currentTimeMillis() + 30000;
		while (!FileUtils.readFileToString(log, "UTF-8").contains("opening subscription dialog for Registration[username=alice")) {
			assertTrue("registration not opened by the first instance", System.currentTimeMillis() < deadline);
			Thread.sleep(200);
		}
		assertEquals(0, new File(home, ".talveno/reg").list().length);
	}
}
