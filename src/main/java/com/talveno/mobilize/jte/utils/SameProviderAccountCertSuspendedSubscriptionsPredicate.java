/*
 * Matches subscriptions other than the given one by id that share its server URL and username and
 * whose provider status is SUSPEND_CERT.
 */
package com.talveno.mobilize.jte.utils;

import com.talveno.mobilize.jte.model.Subscription;

public class SameProviderAccountCertSuspendedSubscriptionsPredicate implements Predicate<Subscription> {
	private final Subscription subscription;
	
	public SameProviderAccountCertSuspendedSubscriptionsPredicate(Subscription subscription) {
		this.subscription=subscription;
	}

	@Override
	public boolean evaluate(Subscription testSubscription) {
		// The tested subscription's URL and username are dereferenced first, so a null in either
		// throws NullPointerException.
		return testSubscription.getId()!=subscription.getId() && testSubscription.getMxServerURL().equals(subscription.getMxServerURL())
				&& testSubscription.getUsername().equals(subscription.getUsername())
				&& testSubscription.getProviderStatus()==Subscription.SubscriptionStatusType.SUSPEND_CERT; 
	}

}
