/*
 * Holds user preferences in one Properties map that loadConfiguration fills from a properties file
 * under the client's data directory and storeConfiguration writes back. Getters read keys from
 * that map and fall back to class defaults when a key is absent or, for numeric keys, unparsable.
 * Setters only change the map in memory, so their effect reaches disk only when storeConfiguration
 * is called afterwards. Proxy and auth-retry settings are split over several keys, and the proxy
 * password is kept encrypted with DDSCrypt.
 */
package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration;
import com.talveno.mobilize.jte.service.ConfigurationService;
import com.talveno.mobilize.jte.service.ProxyConfiguration;
import com.talveno.mobilize.util.DDSCrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Proxy;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class ConfigurationServiceImpl implements ConfigurationService {
	private static final Logger logger = Logger.getLogger(ConfigurationServiceImpl.class);
	/**
	 * Read once from the message bundle when the class loads, so a non-numeric bundle value makes
	 * class initialization fail with NumberFormatException. It is also the upper bound for both
	 * transfer getters below.
	 */
	protected final static Integer MAXIMUM_CONCURRENT_TRANSFERS = Integer.parseInt(Messages.getString("ThickClient.maxConcurrentTransfers"));
	protected final static Integer CONCURRENT_DOWNLOADS = 1;
	/**
	 * Not final: setServerPoolInterval overwrites it, so the new value becomes the fallback for
	 * every instance, not just the one that was called.
	 */
	protected static Integer SERVER_POLL_INTERVAL_IN_SECONDS = 15;
	protected final static Integer PROVIDER_INFO_POLL_INTERVAL = 3600;
	protected final static Integer UPLOAD_DIRECTORY_MONITORING_POLL_INTERVAL = 30;
	protected final static String CONFIG_PROPERTIES_FILE_PATH = ThickClient.dataDir + "/.talveno/config.properties";
	/**
	 * The same key encrypts in setProxyConfiguration and decrypts in getProxyConfiguration, so it
	 * must match the key used when the stored password was written.
	 */
	protected final static String PROXY_PASSWORD_ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	protected final static Integer DO_NOT_SHOW_TRANSFERS_OLDER_THAN_DEFAULT = 30;
	protected final static Integer LOG_RETENTION_IN_DAYS = 30;
		
	/**
	 * Starts empty, so before loadConfiguration runs every getter returns its default.
	 */
	protected Properties properties;
	
	public ConfigurationServiceImpl() {
		properties = new Properties();
	}
	
	/**
	 * Protected so a subclass can point both load and store at another file.
	 */
	protected String getConfigurationPropertiesFilePath() {
		return CONFIG_PROPERTIES_FILE_PATH;
	}

	/**
	 * A missing file is not an error: the map is left as it is and defaults apply. Loading merges
	 * into the existing map rather than clearing it, so keys set earlier in memory survive unless
	 * the file holds the same key.
	 */
	public void loadConfiguration() throws Exception {
		FileInputStream fis = null;
		try {
			File file = new File(getConfigurationPropertiesFilePath());
			if (file.exists()) {
				fis = new FileInputStream(file);
				properties.load(fis);
			}
		} catch (Exception ex) {
			logger.error("error reading configuration preferences", ex);
			// Read failures are logged and rethrown; a failure in close is only logged, so it
			// cannot replace the original exception or undo a successful load.
			throw ex;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Exception ex) {
					logger.error("error closing configuration preferences input stream", ex);
				}
			}
		}
	}

	/**
	 * Overwrites the whole file with the current map, including keys that were loaded earlier. The
	 * parent directory must already exist, because FileOutputStream does not create it. With a
	 * null comment only the timestamp header line is written.
	 */
	@Override
	public void storeConfiguration() throws Exception {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getConfigurationPropertiesFilePath());
			properties.store(fos, null);
		} catch (Exception ex) {
			logger.error("error saving configuration preferences", ex);
			throw ex;
		} finally {
			if (fos != null) {
				try {
					// Flush and close sit in separate try blocks so that a failed flush still lets
					// the stream close.
					fos.flush();
				}
				catch (Exception ex) {
					logger.error("error flushing configuration preferences output stream", ex);					
				}
				try {
					fos.close();
				}
				catch (Exception ex) {
					logger.error("error closing configuration preferences output stream", ex);					
				}
			}
		}
		
	}

	/**
	 * Falls back to the current static interval when the key is missing or not a number; for
	 * example "abc" yields 15 unless setServerPoolInterval has changed it.
	 */
	@Override
	public long getServerPollInterval() {
		long interval;
		try {
			interval = Long.parseLong(properties.getProperty("serverPollIntervalinSeconds", SERVER_POLL_INTERVAL_IN_SECONDS.toString()));
		} catch (NumberFormatException ex) {
			interval = SERVER_POLL_INTERVAL_IN_SECONDS;
		}
		return interval;
	}

	@Override
	public long getUploadDirectoryMonitoringPollInterval() {
		long interval;
		try {
			interval = Long.parseLong(properties.getProperty("uploadMonitorPollInterval", UPLOAD_DIRECTORY_MONITORING_POLL_INTERVAL.toString()));
		} catch (NumberFormatException ex) {
			interval = UPLOAD_DIRECTORY_MONITORING_POLL_INTERVAL;
		}
		return interval;
	}

	/**
	 * The result is clamped to the range 0 to MAXIMUM_CONCURRENT_TRANSFERS. With a bundle maximum
	 * of 4, a stored "10" gives 4, "-3" gives 0 and "x" gives 4.
	 */
	@Override
	public int getMaximumNumberOfConcurrentTransfers() {
		int max;
		try {
			max = Integer.parseInt(properties.getProperty("maximumNumberOfConcurrentTransfers", MAXIMUM_CONCURRENT_TRANSFERS.toString()));
			max = Math.max(0, Math.min(max, MAXIMUM_CONCURRENT_TRANSFERS));
		} catch (NumberFormatException ex) {
			max = MAXIMUM_CONCURRENT_TRANSFERS;
		}
		return max;
	}
	
	/**
	 * Downloads are clamped to the current transfer limit, so a stored 5 with a limit of 3 returns
	 * 3; an unparsable value returns 1 without clamping.
	 */
	@Override
	public int getNumberOfConcurrentDownloads() {
		int con;
		try {
			con = Integer.parseInt(properties.getProperty("numberOfConcurrentDownloads", CONCURRENT_DOWNLOADS.toString()));
			int max = getMaximumNumberOfConcurrentTransfers();
			con = Math.max(0,  Math.min(con,  max));
		} catch (NumberFormatException ex) {
			con = CONCURRENT_DOWNLOADS;
		}
		return con;
	}
	
	@Override
	public String getLogLevel() {
		return properties.getProperty("logLevel", "info");
	}

	/**
	 * Stores min(newValue, transfer limit) with no lower bound, so a negative value is stored as
	 * given and only clamped to 0 when the getter reads it.
	 */
	@Override
	public void setNumberOfConcurrentDownloads(int newValue) throws Exception {
		int max = getMaximumNumberOfConcurrentTransfers();
		int actualValue = Math.min(newValue, max);
		properties.setProperty("numberOfConcurrentDownloads", Integer.toString(actualValue));
	}

	/**
	 * An unknown enum name in proxySetting or proxyType makes valueOf throw
	 * IllegalArgumentException, which is not caught here. A missing or non-numeric port leaves the
	 * port at the ProxyConfiguration default.
	 */
	@Override
	public ProxyConfiguration getProxyConfiguration() {
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration();

		ProxyConfiguration.ProxySetting proxySetting = ProxyConfiguration.ProxySetting.valueOf(
				properties.getProperty("proxySetting", ProxyConfiguration.ProxySetting.NO_PROXY.toString()));
		proxyConfiguration.setProxySetting(proxySetting);
		proxyConfiguration.setType(Proxy.Type.valueOf(
				properties.getProperty("proxyType", Proxy.Type.HTTP.toString())));
		proxyConfiguration.setServer(properties.getProperty("proxyServer"));
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing proxyPort
			// falls into the same catch.
			proxyConfiguration.setPort(Integer.parseInt(properties.getProperty("proxyPort")));
		}
		catch (NumberFormatException ex) {
			// do nothing
		}
		proxyConfiguration.setIsAuthenticated(Boolean.valueOf(properties.getProperty("proxyIsAuthenticated", "false")));
		proxyConfiguration.setUsername(properties.getProperty("proxyUsername"));

		String password = properties.getProperty("proxyPassword");
		// A stored password that is empty or only whitespace is not decrypted, and the password
		// stays unset.
		if (StringUtils.hasText(password)) {
			proxyConfiguration.setPassword(
					new DDSCrypt().decryptWrapper(PROXY_PASSWORD_ENCRYPTION_KEY, password));
		}
		return proxyConfiguration;
	}

	/**
	 * A null server, or a blank username or password, removes its key, so a later get returns null
	 * for it. The port is always written, so it reads back as a number.
	 */
	@Override
	public void setProxyConfiguration(ProxyConfiguration newProxyConfiguration)
			throws Exception {

		properties.setProperty("proxySetting", newProxyConfiguration.getProxySetting().toString());
		properties.setProperty("proxyType", newProxyConfiguration.getType().toString());
		if (newProxyConfiguration.getServer() != null) {
			properties.setProperty("proxyServer", newProxyConfiguration.getServer());
		}
		else {
			properties.remove("proxyServer");
		}
		properties.setProperty("proxyPort", String.valueOf(newProxyConfiguration.getPort()));
		properties.setProperty("proxyIsAuthenticated", String.valueOf(newProxyConfiguration.getIsAuthenticated()));
		if (StringUtils.hasText(newProxyConfiguration.getUsername())) {
			properties.setProperty("proxyUsername", newProxyConfiguration.getUsername());
		}
		else {
			properties.remove("proxyUsername");
		}
		// The password is encrypted before it enters the map, so plain text never reaches the
		// file.
		if (StringUtils.hasText(newProxyConfiguration.getPassword())) {
			properties.setProperty("proxyPassword",
					new DDSCrypt().encryptWrapper(PROXY_PASSWORD_ENCRYPTION_KEY, newProxyConfiguration.getPassword()));
		}
		else {
			properties.remove("proxyPassword");
		}
	}

	/**
	 * retryInterval and retryAttempts stay raw strings and are null when absent.
	 * authRetriesPending reads as false when absent, because Boolean.valueOf(null) is false.
	 */
	@Override
	public AuthRetryConfiguration getAuthRetryConfiguration() {
		AuthRetryConfiguration authRetryConfiguration = new AuthRetryConfiguration();
		AuthRetryConfiguration.AuthRetrySetting authRetrySetting = AuthRetryConfiguration.AuthRetrySetting.valueOf(properties.getProperty("authRetrySetting",
				AuthRetryConfiguration.AuthRetrySetting.NO_AUTH_RETRY.toString()));

		authRetryConfiguration.setAuthRetrySetting(authRetrySetting);
		authRetryConfiguration.setRetryInterval(properties.getProperty("retryInterval"));
		authRetryConfiguration.setRetryAttepts(properties.getProperty("retryAttempts"));
		authRetryConfiguration.setAuthRetriesPending(Boolean.valueOf(properties.getProperty("authRetriesPending")));

		return authRetryConfiguration;
	}

	@Override
	public void setAuthRetryConfiguration(
			AuthRetryConfiguration newAuthRetryConfiguration) throws Exception {

		// A null field removes its key instead of writing "null", which matches the absent-key
		// defaults in getAuthRetryConfiguration.
		if (newAuthRetryConfiguration.getAuthRetrySetting() != null) {			
			properties.setProperty("authRetrySetting", newAuthRetryConfiguration.getAuthRetrySetting().toString());
		}
		else {
			properties.remove("authRetrySetting");
		}
		if (newAuthRetryConfiguration.getRetryInterval() != null) {
			properties.setProperty("retryInterval", newAuthRetryConfiguration.getRetryInterval());
		}
		else {
			properties.remove("retryInterval");
		}
		if (newAuthRetryConfiguration.getRetryAttepts() != null) {
			properties.setProperty("retryAttempts", newAuthRetryConfiguration.getRetryAttepts());
		}
		else {
			properties.remove("retryAttempts");
		}
		// Only true is stored; false removes the key, and the getter reads that back as false.
		if (newAuthRetryConfiguration.isAuthRetriesPending()) {
			properties.setProperty("authRetriesPending", "true");
		}
		else {
			properties.remove("authRetriesPending");
		}

	}

	/**
	 * Falls back to 3600 when the key is missing or unparsable.
	 */
	@Override
	public long getProviderInfoPollInterval() {
		long interval;
		try {
			interval = Long.parseLong(properties.getProperty("providerInfoPollInterval", PROVIDER_INFO_POLL_INTERVAL.toString()));
		} catch (NumberFormatException ex) {
			interval = PROVIDER_INFO_POLL_INTERVAL;
		}
		return interval;
	}

	/**
	 * Updates both the map and the shared static fallback used by getServerPollInterval. A null
	 * argument throws NullPointerException before anything changes.
	 */
	@Override
	public void setServerPoolInterval(Integer newInterval) {
		properties.setProperty("serverPollIntervalinSeconds", newInterval.toString());
		SERVER_POLL_INTERVAL_IN_SECONDS = newInterval;
	}

	/**
	 * A missing key yields 0; DO_NOT_SHOW_TRANSFERS_OLDER_THAN_DEFAULT (30) applies only when the
	 * stored text is not a number.
	 */
	@Override
	public Integer getDoNotShowTransfersOlderThan() {
		int doNotShowTransfersOlderThan;
		try {
			doNotShowTransfersOlderThan = Integer.parseInt(properties.getProperty("doNotShowTransfersOlderThan", "0"));
		} catch (NumberFormatException ex) {
			doNotShowTransfersOlderThan = DO_NOT_SHOW_TRANSFERS_OLDER_THAN_DEFAULT;
		}
		return doNotShowTransfersOlderThan;
	}

	@Override
	public void setDoNotShowTransfersOlderThan(Integer newInterval) {
		properties.setProperty("doNotShowTransfersOlderThan", newInterval.toString());
	}

	/**
	 * Same pattern: a missing key gives 0, and unparsable text gives LOG_RETENTION_IN_DAYS (30).
	 */
	@Override
	public int getLogRetentionInDays() {
		int logRetentionInDays;
		try {
			logRetentionInDays = Integer.parseInt(properties.getProperty("logRetentionInDays", "0"));
		} catch (NumberFormatException ex) {
			logRetentionInDays = LOG_RETENTION_IN_DAYS;
		}
		return logRetentionInDays;
	}

	@Override
	public void setLogRetentionInDays(Integer logRetentionInDays) {
		properties.setProperty("logRetentionInDays", logRetentionInDays.toString());
	}	
}
