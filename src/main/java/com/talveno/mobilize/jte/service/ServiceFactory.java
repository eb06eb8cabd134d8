/*
 * Single access point for the application's services, main controller, data source and log files,
 * so callers get their collaborators from one factory object.
 */
package com.talveno.mobilize.jte.service;

import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.service.impl.InitializationServiceImpl;
import com.talveno.mobilize.jte.update.service.UpdateProcessorService;

import java.io.File;

import javax.sql.DataSource;

public interface ServiceFactory {

	public HttpsService getHttpsService();

	public ConfigurationService getConfigurationService();

	/**
	 * Unlike the other service getters, this returns the concrete InitializationServiceImpl rather
	 * than the InitializationService interface, so callers can see the implementation's own
	 * members.
	 */
	public InitializationServiceImpl getInitializationService();

	public VersionService getVersionService();

	public SubscriptionService getSubscriptionService();

	public TransferService getTransferService();

	public MainController getMainController();

	public UpdateProcessorService getUpdateProcessorService();

	public PackageCreationRuleService getPackageCreationRuleService();
	
	public UploadDirectoriesMonitoringService getUploadDirectoriesMonitoringService();
	
	public DataSource getDataSource();
	
	public FileReadinessService getFileReadinessService();
	
	public File getLogFiles();
}
