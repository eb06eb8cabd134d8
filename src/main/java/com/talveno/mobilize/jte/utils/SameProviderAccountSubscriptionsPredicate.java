/*
 * Matches subscriptions other than the given one by id that share its server URL and username,
 * with no check on status.
 */
package com.talveno.mobilize.jte.utils;

import com.talveno.mobilize.jte.model.Subscription;

public class SameProviderAccountSubscriptionsPredicate implements Predicate<Subscription> {
	private Subscription subscription = null;
	
	public SameProviderAccountSubscriptionsPredicate(Subscription subscription){
		this.subscription=subscription;
	}
	
	@Override
	public boolean evaluate(Subscription testSubscription) {
		// A null URL or username on the tested subscription throws NullPointerException.
		return testSubscription.getId()!=subscription.getId() && testSubscription.getMxServerURL().equals(subscription.getMxServerURL())
				&& testSubscription.getUsername().equals(subscription.getUsername());
	}
}
