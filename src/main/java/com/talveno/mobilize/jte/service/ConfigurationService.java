/*
 * Contract for reading and changing the application's settings. These include poll intervals, the
 * concurrent download count, proxy and auth retry configuration, log level and retention, and the
 * age in days after which transfers are not shown.
 */
package com.talveno.mobilize.jte.service;

public interface ConfigurationService {
	long getServerPollInterval();
	
	void setServerPoolInterval(Integer pollInterval);
	
	public int getNumberOfConcurrentDownloads();
	
	public void setNumberOfConcurrentDownloads(int numberOfTransfers) throws Exception;
	
	public ProxyConfiguration getProxyConfiguration();
	
	public AuthRetryConfiguration getAuthRetryConfiguration();
	
	public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) throws Exception;
	
	public void setAuthRetryConfiguration(AuthRetryConfiguration authRetryConfiguration) throws Exception;
	
	/**
	 * Declared separately from the setters and able to throw, so storing the configuration is its
	 * own step that can fail.
	 */
	public void storeConfiguration() throws Exception;
	
	public int getMaximumNumberOfConcurrentTransfers();
	
	long getUploadDirectoryMonitoringPollInterval();
	
	long getProviderInfoPollInterval();
	
	String getLogLevel();
	
	void setDoNotShowTransfersOlderThan(Integer days);
	
	Integer getDoNotShowTransfersOlderThan();
	
	public int getLogRetentionInDays();
	
	public void setLogRetentionInDays(Integer days);
}
