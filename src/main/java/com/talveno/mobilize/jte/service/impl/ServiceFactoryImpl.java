/*
 * Gives code outside the Spring container one process-wide way to reach Spring-managed services.
 * The first constructed instance stores the application context and publishes itself through the
 * static instance. Each getter then looks up a bean by a fixed name and casts it, so a bean
 * registered under another name or type fails only when that getter is called.
 * InitializationServiceImpl reaches the data source, configuration service and log location
 * through getInstance.
 */
package com.talveno.mobilize.jte.service.impl;

import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.service.ConfigurationService;
import com.talveno.mobilize.jte.service.FileReadinessService;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.PackageCreationRuleService;
import com.talveno.mobilize.jte.service.ServiceFactory;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.TransferService;
import com.talveno.mobilize.jte.service.UploadDirectoriesMonitoringService;
import com.talveno.mobilize.jte.service.VersionService;
import com.talveno.mobilize.jte.update.service.UpdateProcessorService;

import java.io.File;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;

public class ServiceFactoryImpl implements ServiceFactory {

	/**
	 * Null until the first constructor call; later constructions never replace it.
	 */
	protected static ServiceFactory instance = null;
	protected ApplicationContext applicationContext = null;

	public ServiceFactoryImpl(ApplicationContext applicationContext) {
		
		// A second instance keeps a null context and is never returned by getInstance.
		if(instance == null) {
			this.applicationContext = applicationContext;
			instance = this;
		}
		
	}
	
	/**
	 * Returns null if called before any ServiceFactoryImpl has been constructed.
	 */
	public static ServiceFactory getInstance() {
		return instance;
	}

	public HttpsService getHttpsService() {
		return (HttpsService)this.applicationContext.getBean("httpsService");
	};
	
	public ConfigurationService getConfigurationService() {
		return (ConfigurationService)this.applicationContext.getBean("configurationService");
	}

	public InitializationServiceImpl getInitializationService() {
		return (InitializationServiceImpl)this.applicationContext.getBean("initializationService");
	}

	public VersionService getVersionService() {
		return (VersionService)this.applicationContext.getBean("versionService");
	}

	public SubscriptionService getSubscriptionService() {
		return (SubscriptionService)this.applicationContext.getBean("subscriptionService");
	}

	public TransferService getTransferService() {
		return (TransferService)this.applicationContext.getBean("transferService");
	}

	public MainController getMainController() {
		return (MainController)this.applicationContext.getBean("mainController");
	}
	/**
	 * The logFile bean is read as a File; the log-deletion task walks it recursively, so it may
	 * name a single file or a directory.
	 */
	public File getLogFiles() {
		return (File)this.applicationContext.getBean("logFile");
	}

	public UpdateProcessorService getUpdateProcessorService() {
		return (UpdateProcessorService)this.applicationContext.getBean("updateProcessorService");
	}

	public DataSource getDataSource() {
		return (DataSource)this.applicationContext.getBean("dataSource");
	}

	public PackageCreationRuleService getPackageCreationRuleService() {
		return (PackageCreationRuleService)this.applicationContext.getBean("packageCreationRuleService");
	}
	
	public FileReadinessService getFileReadinessService() {
		return (FileReadinessService)this.applicationContext.getBean("fileReadinessService");
	}	

	@Override
	public UploadDirectoriesMonitoringService getUploadDirectoriesMonitoringService() {
		return (UploadDirectoriesMonitoringService)this.applicationContext.getBean("uploadDirectoriesMonitoringService");
	}
}
