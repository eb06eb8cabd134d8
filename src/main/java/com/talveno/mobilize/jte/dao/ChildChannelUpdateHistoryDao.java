package com.talveno.mobilize.jte.dao;

import com.talveno.mobilize.jte.model.ChildChannelUpdateHistory;

/**
 * Despite the note below, the lookup matches on both subscription id and channel id. It returns
 * null when no row has that pair.
 */
public interface ChildChannelUpdateHistoryDao extends GenericDao<ChildChannelUpdateHistory> {
	
	/**
	 * Get updateHistory by subscription id. There should be only one update history for given subscription id
	 * 
	 * @param subscriptionId
	 * @return one object when match is found, Null otherwise
	 */
	public ChildChannelUpdateHistory getChildChannelUpdateHistoryBySubscriptionId(long subscriptionId, long channelId);
	
	/**
	 * Delete update history for given subscriptionId 
	 * 
	 * @param subscriptionId
	 */
	public void deleteChildChannelUpdateHistoryBySubscriptionId(long subscriptionId);
	
}
