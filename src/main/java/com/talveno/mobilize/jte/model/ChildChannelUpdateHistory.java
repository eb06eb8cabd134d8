/*
 * Records, for one subscription and one channel, when the channel was last updated and when an
 * update was last skipped, as a Persisted subclass with a getter and setter for each value.
 */
package com.talveno.mobilize.jte.model;

import java.sql.Timestamp;

public class ChildChannelUpdateHistory extends Persisted {

    /**
     * Both ids start at -1 and keep that value until a setter assigns a real id.
     */
    protected long subscriptionId = -1;
    protected long channelId = -1;
    /**
     * Both timestamps start null, and nothing in this class fills them in.
     */
    protected Timestamp lastUpdatedOn = null;
    //The lastSkippedUpdatedOn is the last time that the package was in the queue, but will not be downloaded.
    protected Timestamp lastSkippedUpdatedOn = null;

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public Timestamp getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public void setLastUpdatedOn(Timestamp lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
    }

    public Timestamp getLastSkippedUpdatedOn() {
        return lastSkippedUpdatedOn;
    }

    public void setLastSkippedUpdatedOn(Timestamp lastSkipppedUpdatedOn) {
        this.lastSkippedUpdatedOn = lastSkipppedUpdatedOn;
    }
}
