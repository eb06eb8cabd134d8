package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.TransferService;
import com.talveno.mobilize.jte.service.VersionService;
import com.talveno.mobilize.jte.update.service.UpdateProcessorService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.io.DatabaseIO;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

/**
 * Runs startup work: merges stock and user config, refreshes the rules file and database schema
 * when needed, resets table identities, sets install/upgrade flags, initializes HTTPS and
 * schedules log cleanup. It also finds installer files in the update directory.
 */
public class InitializationServiceImpl {

	private static final String TALVENO_JTE_DB = "/.talveno/jte_db";
	private static final String CONFIG_PROPERTIES = "/config.properties";
	public static final String PACKAGE_CREATION_RULES_XML = "rules.xml";
	private static final String TALVENO_CONFIG_PROPERTIES = "/.talveno/config.properties";
	public static final String UPDATE_DIRECTORY = ThickClient.dataDir + "/.talveno/update";
	public static final String PACKAGE_CREATION_RULES_DIRECTORY = ThickClient.dataDir + "/.talveno/rules";
	private Timer timer;
	Logger logger = Logger.getLogger(InitializationServiceImpl.class);

	protected SubscriptionService subscriptionService = null;
	protected TransferService transferService = null;
	private HttpsService httpsService;
	private UpdateProcessorService updateProcessorService;
	private VersionService versionService;	

	/**
	 * Stock properties are read first because their "build" value is the version being started.
	 * The user file's "build" is the version that last ran.
	 */
	public void doInitialize() throws Exception {
		String installedVersion = null;
		String newVersion = null;
		InputStream inputStream = null;
		File jteDbDir = getJteDbDir();
		Properties stockProperties = new Properties();
		Properties existingUserProperties = new Properties();

		// read the contents of the default properties file for startup
		try {
			inputStream = getStockPropertiesAsResourceStream();
			stockProperties.load(inputStream);
			newVersion = stockProperties.getProperty("build");
		} catch (Exception e) {
			logger.error("Error reading default properties file.", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

		// get current user properties
		File userPropFile = getUserPropertiesFile();
		// With no user file, installedVersion stays null. That marks this run as a new
		// installation and forces the rules copy and schema update below.
		if (userPropFile.exists()) {
			try {
				inputStream = getUserPropertyInputStream(userPropFile);
				existingUserProperties.load(inputStream);
				installedVersion = existingUserProperties.getProperty("build");
			}
			catch (Exception e) {
				logger.error("Error reading user properties file.", e);			
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}

		// check folder existence once up front
		File updateDirectory = new File(UPDATE_DIRECTORY);
		if (!updateDirectory.exists()) {
			updateDirectory.mkdir();
		}

		// check folder existence once up front
		File packageCreationRulesDirectory = new File(PACKAGE_CREATION_RULES_DIRECTORY);
		if (!packageCreationRulesDirectory.exists()) {
			packageCreationRulesDirectory.mkdir();
		}

		// check db and version difference
		if (!jteDbDir.exists() || !newVersion.equals(installedVersion) || installedVersion == null) {
			File packageCreationRulesFile = new File(packageCreationRulesDirectory, PACKAGE_CREATION_RULES_XML);
			// copy over packageCreationRuleXml file
			FileUtils.copyInputStreamToFile(getStockPackageCreationRulesFile(), packageCreationRulesFile);
			
			Properties combinedProperties = new Properties();
			// overlay the contents of the JTE default properties with the
			// existing user properties (if any) where user hasn't
			// overridden the value
			combinedProperties.putAll(existingUserProperties);
			for (Object key : stockProperties.keySet()) {
				if (combinedProperties.getProperty(key.toString()) == null) {
					combinedProperties.setProperty(key.toString(), stockProperties.getProperty(key.toString()));
				}
			}
			// Writing the new build means the next start compares equal and skips this block.
			combinedProperties.setProperty("build", newVersion);

			// A store failure is only logged. The file keeps the old build, so this block runs
			// again on the next start.
			try {
				storeProperties(combinedProperties, userPropFile);
			} catch (Exception e) {
				logger.error("Error storing config.properties file.", e);
			}

			// update database to latest table schema
			System.setProperty("derby.ui.codeset", "utf8");
			Date start = new Date();
			Platform platform = PlatformFactory.createNewPlatformInstance(ServiceFactoryImpl.getInstance().getDataSource());
			// The false flag to DdlUtils alterTables stops at the first failing statement. The
			// exception propagates and aborts initialization.
			InputStream schemaStream = InitializationServiceImpl.class.getResourceAsStream("/META-INF/db-schema.xml");
			try {
				platform.alterTables(new DatabaseIO().read(new InputSource(schemaStream)), false);
			} finally {
				IOUtils.closeQuietly(schemaStream);
			}
			logger.info("Database updated to latest schema in: " + ((new Date().getTime()) - start.getTime()) + " ms.");
		}		

		// prepare db
		prepareDbForAccess();

		// set flags
		if (installedVersion == null) {
			ThickClient.isNewInstallation = true;
		} else if (!installedVersion.equals(newVersion)) {
			ThickClient.isUpgraded = true;
		}				

		// A failure here is rethrown, so log cleanup is not scheduled.
		try {		
			httpsService.init();
		} catch (Exception e) {
			logger.error("HttpsService initialization error: ", e);
			throw e;
		}
		
		cleanUpLogFiles();
	}
	
	/**
	 * Schedules the deletion of old log files, repeated every 24 hours.
	 * Nothing is scheduled if the log retention is set to zero.
	 */
	public void cleanUpLogFiles() {
		// A retention of zero in the configuration service disables cleanup entirely.
		if (ServiceFactoryImpl.getInstance().getConfigurationService().getLogRetentionInDays() != 0) {
			timer = new Timer();
			// A delay of 0 runs the first cleanup at once on the timer thread. The task then
			// reschedules itself.
			timer.schedule(new DeleteLogsTask(), 0);
		}
	}	
		

	/**
	 * Subscription identity is reset before transfer identity. Any failure is rethrown and stops
	 * initialization.
	 */
	protected void prepareDbForAccess() throws Exception {
		try {
			// restart identity of tables we are relying on
			subscriptionService.restartIdentity();
			transferService.restartIdentity();
		} catch (Exception e) {
			logger.error("error preparing DB for access", e);
			throw e;
		}
	}

	/**
	 * Deletes installer files whose version is not newer than the running one. A name must start
	 * with the prefix and have at least one character on each side of the version. The reluctant
	 * leading .+? takes the whole version: for "x-10.2.3.bin", group 1 is
	 * "10.2.3". A version-check exception counts as no match, so that file is kept.
	 */
	public void cleanPreviousUpdates() {
		logger.info("Checking for old updates to clean");

		String updateFolderLocation = UPDATE_DIRECTORY;
		File updateFolder = new File(updateFolderLocation);

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String prefix = Messages.getString("ThickClient.installer.filename.prefix");
				String pattern = ".+?(\\d+\\.\\d+\\.\\d+).+";

				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(name);

				boolean result = false;

				if (m.matches()) {
					// group 0 includes filename itself
					// group 1 includes version
					try {
						// return true if file name fits desired pattern and that file's version is not newer than current JTE version
						result = (name.startsWith(prefix) && !versionService.isNewerVersion(m.group(1)));
					} catch (Exception e) {
						logger.error(e.toString());
						result = false;
					}
				}
				return result;
			}
		};

		// get all installer files matching the desired pattern, if any
		String[] foundInstallerFiles = updateFolder.list(filter);
		File installerFile;

		if (foundInstallerFiles != null && foundInstallerFiles.length > 0) {
			// process all matching files
			for (String installerFileName : foundInstallerFiles) {

				installerFile = new File(updateFolderLocation + "/" + installerFileName);

				logger.info("Deleting old updater file " + installerFileName);

				try {
					installerFile.delete();
				} catch (Exception e) {
					logger.error("Problem deleting old installer file " + installerFileName, e);
				}
			}

		} else {
			logger.info("No previously installed updates found");
		}
	}

	/**
	 * Any single newer installer triggers one automatic apply. The matched names are not passed
	 * on.
	 */
	public void processUpdateOnStartup() {
		logger.info("Checking for new updates to apply");

		String updateFolderLocation = UPDATE_DIRECTORY;
		File updateFolder = new File(updateFolderLocation);

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String prefix = Messages.getString("ThickClient.installer.filename.prefix");
				String pattern = ".+?(\\d+\\.\\d+\\.\\d+).+";

				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(name);

				boolean result = false;

				if (m.matches()) {
					// group 0 includes filename itself
					// group 1 includes version
					try {
						// return true if file name fits desired pattern and
						// that file's version is greater than current JTE
						// version
						result = (name.startsWith(prefix) && versionService.isNewerVersion(m.group(1)));
					} catch (Exception e) {
						logger.error(e.toString());
						result = false;
					}
				}
				return result;
			}
		};

		// get all installer files matching the desired pattern, if any
		String[] foundInstallerFiles = updateFolder.list(filter);

		if (foundInstallerFiles != null && foundInstallerFiles.length > 0) {
			// take automatic approach
			updateProcessorService.applyUpdateAutomatically();
		} else {
			logger.info("No new updates found");
		}
	}

	/**
	 * Replaces the whole file with the given properties. A null comment means only the date header
	 * line is written. A close failure is also rethrown.
	 */
	protected void storeProperties(Properties stockProperties, File userPropFile) throws IOException {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(userPropFile);
			stockProperties.store(fileOutputStream, null);
		} catch (FileNotFoundException e) {
			logger.error("Failed to store properties file: ", e);
			throw e;
		} catch (IOException e) {
			logger.error("Failed to store properties file: ", e);
			throw e;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					logger.error("Failed to store properties file: ", e);
					throw e;
				}
			}
		}
	}

	protected FileInputStream getUserPropertyInputStream(File userPropFile)
			throws IOException {
		return new FileInputStream(userPropFile);
	}

	protected File getUserPropertiesFile() {
		return new File(ThickClient.dataDir + TALVENO_CONFIG_PROPERTIES);
	}

	protected InputStream getStockPropertiesAsResourceStream() {
		return InitializationServiceImpl.class.getResourceAsStream(CONFIG_PROPERTIES);
	}
	
	/**
	 * The ".mac" resource is used only on Mac OS X. Every other platform gets ".win".
	 */
	protected InputStream getStockPackageCreationRulesFile() {
		if (ThickClient.MAC_OS_X) {
			return InitializationServiceImpl.class.getResourceAsStream("/" + "rules" + ".xml" + ".mac");			
		} else {
			return InitializationServiceImpl.class.getResourceAsStream("/" + "rules" + ".xml" + ".win");						
		}
	}

	protected File getJteDbDir() {
		return new File(ThickClient.dataDir + TALVENO_JTE_DB);
	}

	public void setHttpsService(HttpsService httpsService) {
		this.httpsService = httpsService;
	}

	public void setUpdateProcessorService(
			UpdateProcessorService updateProcessorService) {
		this.updateProcessorService = updateProcessorService;
	}

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	public void setTransferService(TransferService transferService) {
		this.transferService = transferService;
	}
	
	/**
	 * Each run schedules the next one 24 hours (86,400,000 ms) after it finishes on the same
	 * timer. Run times therefore drift later by each run's duration.
	 */
	private class DeleteLogsTask extends TimerTask {
		public void run() {
			File logFiles = ServiceFactoryImpl.getInstance().getLogFiles();
			// Retention is re-read from the user file on every run, so edits take effect at the
			// next run.
			long logRetentionInDays = getLogRetentionInDays();
			deleteFiles(logFiles, logRetentionInDays);
			timer.schedule(new DeleteLogsTask(), 86400000); // delete every 24hrs
		}
		
		private void deleteFiles(File file, Long logRetentionInDays) {
			// The Long is unboxed, so the product is computed in long. For example, 30 days is 30
			// * 86,400,000 = 2,592,000,000 ms.
			long daysWorthInMillis = logRetentionInDays * 24 * 60 * 60 * 1000;
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					deleteFiles(f, logRetentionInDays);
				}
			} else {
				// Only files whose names contain "sigitc" are deleted. Directories and other files
				// are kept whatever their age.
				if (file.getName().contains("sigitc")) {
					long diff = new Date().getTime() - file.lastModified();
					if (diff > daysWorthInMillis) {
						file.delete();
					}
				}
			}
		}
		
		/**
		 * Values 1 to 30 are returned unchanged. A missing file or property, an unparsable value,
		 * 0, or anything above 30 becomes 30, and the configuration service is updated to match.
		 */
		private long getLogRetentionInDays() {
			File userPropFile = getUserPropertiesFile();
			InputStream inputStream = null;
			Properties existingUserProperties = new Properties();
			String deleteOlderThanDays = "";
			if (userPropFile.exists()) {
				try {
					inputStream = getUserPropertyInputStream(userPropFile);
					existingUserProperties.load(inputStream);
					deleteOlderThanDays = existingUserProperties.getProperty("logRetentionInDays");
				}
				catch (Exception e) {
					logger.error("Error reading user properties file.", e);			
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}
			long days;
			try {
				days = Long.valueOf(deleteOlderThanDays);
			} catch (NumberFormatException e){
				days = 0; // missing or unreadable value, use the default below
			}
			if (days == 0 || days > 30) {
				days = 30; // default to 30 days
				ServiceFactoryImpl.getInstance().getConfigurationService().setLogRetentionInDays(30); //set the default in the in memory config service
			}
			return days;
		}		
	}
}
