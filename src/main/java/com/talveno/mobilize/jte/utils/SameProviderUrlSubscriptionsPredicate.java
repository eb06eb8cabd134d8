/*
 * Matches any subscription whose server URL equals the URL given at construction, without
 * excluding any subscription.
 */
package com.talveno.mobilize.jte.utils;

import com.talveno.mobilize.jte.model.Subscription;

public class SameProviderUrlSubscriptionsPredicate implements Predicate<Subscription> {
	private String providerUrl = null;
	
	public SameProviderUrlSubscriptionsPredicate(String providerUrl){
		this.providerUrl = providerUrl;
	}

	@Override
	public boolean evaluate(Subscription testSubscription) {
		// A null providerUrl matches nothing, while a null URL on the tested subscription throws.
		return testSubscription.getMxServerURL().equals(providerUrl);
	}
	


}
