/*
 * Contract for starting, updating and stopping the watching of upload directories, either for one
 * subscription or for all subscriptions at once.
 */
package com.talveno.mobilize.jte.service;

import com.talveno.mobilize.jte.model.Subscription;

public interface UploadDirectoriesMonitoringService {

	public void startMonitoringAllSubscriptions();
	
	public void startOrUpdateMonitoringSubscription(Subscription subscription);
	
	public void stopMonitoringSubscription(Subscription subscription);
}
