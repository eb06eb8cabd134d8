/*
 * Retries authentication for one subscription on a background java.util.Timer. The constructor
 * schedules the first PeriodicTask after the configured interval in minutes. Each run increments
 * the attempt count and connects with the subscription's credentials. A response with a content
 * type counts as success: the subscription is marked GOOD, along with other subscriptions on the
 * same server that have no new provider status, and listeners are notified. After a failure
 * another task is scheduled, until the attempt limit is reached. Timer tasks run one after another
 * on the timer's single thread, which is why the fields are changed without locking.
 */
package com.talveno.mobilize.jte.timer;

import com.talveno.mobilize.jte.dao.SubscriptionDao;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Subscription.SubscriptionStatusType;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.impl.SubscriptionServiceImpl;
import com.talveno.mobilize.jte.service.listener.SubscriptionServiceListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

/**
 * Authentication Retry class for subscription
 */
public class AuthRetryTimer {
	
	/**
	 * One timer per instance; each retry is a new task on it, and it is cancelled after a
	 * successful connection or the last attempt.
	 */
	private Timer timer = new Timer();
	private Subscription subscription = null;
	private AuthRetryConfiguration authRetryConfiguration = null;
	/**
	 * Counts finished attempts across tasks on this instance; it is never reset, so one instance
	 * serves one retry cycle.
	 */
	private Integer attempts = 0;
	private String url = "";
	private HttpsService httpsService = null;
	private SubscriptionDao subscriptionDao = null;
	/**
	 * The list passed to the constructor replaces this initial empty list, so changes made to it
	 * by the caller are seen when listeners are notified.
	 */
	private List<SubscriptionServiceListener> listeners = new ArrayList<SubscriptionServiceListener>();
	/**
	 * Refilled from the DAO on each successful run. It is used only to find other subscriptions
	 * that share the same server URL.
	 */
	private List<Subscription> subscriptions = null;
	
	protected final static Logger logger = Logger.getLogger(SubscriptionServiceImpl.class);
	
	public AuthRetryTimer(Subscription subscription, AuthRetryConfiguration authRetryConfiguration, 
							String url, HttpsService httpsService, SubscriptionDao subscriptionDao,
							List<SubscriptionServiceListener> listeners){
		logger.info("AuthRetryTimer constructor");	
		this.subscription = subscription;
		this.authRetryConfiguration = authRetryConfiguration;
		this.url = url;
		this.httpsService = httpsService;
		this.subscriptionDao = subscriptionDao;
		this.listeners = listeners;
		
		logger.info("AuthRetryTimer first schedule after: " + Integer.valueOf(this.authRetryConfiguration.getRetryInterval())*60 + "seconds");	
		// The interval is in minutes and is converted to milliseconds. For example, an interval of
		// 5 gives a delay of 5*60*1000 = 300000 ms.
		timer.schedule(new PeriodicTask(), Integer.valueOf(this.authRetryConfiguration.getRetryInterval())*60*1000);
	}

	private class PeriodicTask extends TimerTask {
        @Override
        public void run() {          
        	logger.info("PeriodicTask.run executing timer task");
        	Boolean retry = true;
        	try {
        		// The count goes up before connecting, so an attempt that throws still counts
        		// toward the limit.
        		++(attempts);
				// The last argument is true only while the provider status is
				// PENDING_CERT_RESOLUTION.
				HttpsURLConnection connection = 
						httpsService.connect(url, 
											 subscription.getUsername(), 
											 subscription.getPassword(),
											 (subscription.getProviderStatus().equals(SubscriptionStatusType.PENDING_CERT_RESOLUTION)));
				InputStream stream = connection.getInputStream();
				// A null content type is treated as failure: nothing is updated, retry stays true,
				// and the stream is still closed.
				if(connection.getContentType()!= null){
					subscriptions = subscriptionDao.getAll();										
					// other subscriptions on the same server are marked good as well
					for(Subscription targetSubscription : subscriptions){						
						// Another subscription becomes GOOD only if its id differs, its new
						// provider status is null, and its MX server URL equals this one's.
						// getMxServerURL() must not return null on any stored subscription, or
						// equals throws and the attempt counts as failed.
						if (targetSubscription.getId() != subscription.getId() && targetSubscription.getNewProviderStatus() == null && targetSubscription.getMxServerURL().equals(subscription.getMxServerURL()))
							subscriptionDao.updatePostPollForNewDownloadTransfers(targetSubscription.getId(),
								  SubscriptionStatusType.GOOD, targetSubscription.getLastUpdatedOn(), targetSubscription.getLastSkippedUpdatedOn());					
					}							
					
					subscriptionDao.updatePostPollForNewDownloadTransfers(subscription.getId(),
																		  SubscriptionStatusType.GOOD, subscription.getLastUpdatedOn(), subscription.getLastSkippedUpdatedOn());
					// Listeners get a list that holds only this subscription, even when others on
					// the same server were also set to GOOD.
					List<Subscription> subscriptionsWithStatusChanged = new ArrayList<Subscription>();
					subscriptionsWithStatusChanged.add(subscription);
					for(SubscriptionServiceListener listener : listeners){						
						listener.handleDonePollingForNewDownloadTransfers(subscriptionsWithStatusChanged, false);
						listener.handleSubscriptionsStatusChanged(subscriptionsWithStatusChanged);
					}
					retry = false;
					// Cancelling inside a running task lets this run finish but stops any further
					// tasks from executing.
					timer.cancel();					
				}				
				stream.close();				
			} catch (Exception e) {
				logger.error("PeriodicTask.run Exception", e);
			}
        	
			// Example with a limit of 3: runs 1 and 2 fail and reschedule, and run 3 makes
			// attempts equal 3, so control goes to the else branch. After a success retry is
			// false, so the else branch is also taken then.
			if(retry && attempts <  Integer.valueOf(authRetryConfiguration.getRetryAttepts())){	
				logger.info("PeriodicTask.run retry after: " + Integer.valueOf(authRetryConfiguration.getRetryInterval())*60 + "seconds");	
				timer.schedule(new PeriodicTask(), Integer.valueOf(authRetryConfiguration.getRetryInterval())*60*1000);
			}else{
				// Reached both after a success and after the last failed attempt, so every
				// listener gets handleNoMoreAuthRetries in both cases.
				for(SubscriptionServiceListener listener : listeners){					
					listener.handleNoMoreAuthRetries(subscription);				
				}							
				timer.cancel();
			}
			logger.info("PeriodicTask.run end executing timer task");
        }
	}
}
