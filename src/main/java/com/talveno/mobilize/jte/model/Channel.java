package com.talveno.mobilize.jte.model;

import com.talveno.mobilize.jte.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * A provider's channel (category) as read from its channel tree, with the user's rights on it.
 */
public class Channel {

	protected Long id = null;
	protected String name = null;
	protected boolean canRead = false;
	protected boolean canPublish = false;
	protected List<Channel> children = new ArrayList<Channel>();

	/**
	 * The user's inbox, category id 0: packages can be received there.
	 */
	public static Channel getInboxAsChannel() {
		Channel inbox = new Channel();
		inbox.setId(Subscription.INBOX_ID);
		inbox.setName(Messages.getString("SelectChannelDialog.selectMyInboxRadioText"));
		inbox.setCanRead(true);
		return inbox;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getCanRead() {
		return canRead;
	}

	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}

	public boolean getCanPublish() {
		return canPublish;
	}

	public void setCanPublish(boolean canPublish) {
		this.canPublish = canPublish;
	}

	public List<Channel> getChildren() {
		return children;
	}

	public void setChildren(List<Channel> children) {
		this.children = children;
	}
}
