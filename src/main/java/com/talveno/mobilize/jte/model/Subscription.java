/*
 * Describes one subscription to a server category or channel: where to connect, which credentials
 * to use, where downloads and uploads go, which transfers are allowed, and the last known status,
 * update times and download quality. SubscriptionStatusType pairs each status with a fixed order
 * number and a description. The descriptions are fetched from Messages when the enum constants are
 * created at class initialisation. newProviderStatus is a @Transient field kept beside the stored
 * providerStatus. The static filter method picks matching subscriptions out of a list without
 * changing it.
 */
package com.talveno.mobilize.jte.model;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.annotation.Transient;
import com.talveno.mobilize.jte.utils.Predicate;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class Subscription extends Persisted {

	/**
	 * statusOrder runs from 0 for GOOD to 9 for CATEGORY_NOT_AVAILABLE_FOR_UPLOAD in declaration
	 * order, so today it equals ordinal(). A new constant needs its number chosen by hand, because
	 * the order is passed in and is not taken from position.
	 */
	public enum SubscriptionStatusType {

		GOOD(0,
		     Messages.getString("SubscriptionsPanel.subscriptionStatus.good.description")),
		CONNECTION_PROBLEM(1,
		     Messages.getString("SubscriptionsPanel.subscriptionStatus.networkConnectionProblem.description")),
		LICENSE_PROBLEM(2,
		                Messages.getString("SubscriptionsPanel.subscriptionStatus.providerNotLicensed.description")),
		SUSPEND_CERT(3,
		             Messages.getString("SubscriptionsPanel.subscriptionStatus.certificateError.description")),
		SUSPEND_PASSWORD(4,
		                 Messages.getString("SubscriptionsPanel.subscriptionStatus.uernamePasswordError.description")),
		PENDING_PASSWORD_RESOLUTION(5, Messages.getString("SubscriptionsPanel.subscriptionStatus.pendingPasswordResolution.description")),
		PENDING_CERT_RESOLUTION(6, Messages.getString("SubscriptionsPanel.subscriptionStatus.pendingCertResolution.description")),
		CATEGORY_NOT_AVAILABLE(7,
		                       Messages.getString("SubscriptionsPanel.subscriptionStatus.categoryNotAvailable.description")),
		CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD (8,Messages.getString("SubscriptionsPanel.subscriptionStatus.categoryNotAvailable.for.download.description") ),
		CATEGORY_NOT_AVAILABLE_FOR_UPLOAD(9,Messages.getString("SubscriptionsPanel.subscriptionStatus.categoryNotAvailable.for.upload.description") );

		int   statusOrder;
		private String description;

		/**
		 * Each description is looked up once, at enum initialisation. Text read from Messages here
		 * stays fixed for the life of the class.
		 */
		SubscriptionStatusType(int statusOrder, String description) {
			this.statusOrder = statusOrder;
			this.description = description;
		}

		public int getStatusOrder() {
			return statusOrder;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * A public static that is not final, so an assignment anywhere changes the value every reader
	 * sees.
	 */
	public static long INBOX_ID = 0;

	protected String   name                   = null;
	protected String   mxServerURL            = null;
	/**
	 * -1 until a category id is set. The string fields around it start null.
	 */
	protected long     categoryId             = -1;
	protected String   categoryName           = null;
	protected String   username               = null;
	protected String   password               = null;
	protected String   downloadPath           = null;
	protected Timestamp lastUpdatedOn        = null;
	protected Timestamp lastSkippedUpdatedOn = null;  //The last time a package was in this channel, but isn't going to be downloaded (like if it's an old package)
	protected SubscriptionStatusType providerStatus = null;
	protected Timestamp lastDownloadTime = null;
	/**
	 * Starts as NONE rather than null, so the getter returns a constant until someone explicitly
	 * sets null.
	 */
	protected Transfer.TransferDownloadQuality lastDownloadQuality = Transfer.TransferDownloadQuality.NONE;
	/**
	 * The only flag here that defaults to true. Every other boolean field starts false.
	 */
	protected boolean pollForChildren = true;
	protected boolean createUniqueDownloadDirectory = false;

	protected boolean preserveFileVersion = false;
	protected boolean downloadExistingPackages = false;

	/**
	 * canDownload and canUpload are separate from enableDownload and enableUpload below, and this
	 * class never links the two pairs.
	 */
	protected boolean canDownload = false;
	protected boolean canUpload = false;
	protected String channelName = null;   // The name of category/channel to which this subscription refers
	protected String uploadPath = null;
	protected String apiVersion = null;

	protected boolean enableDownload = false;
	protected boolean enableUpload = false;

	@Transient
	protected SubscriptionStatusType newProviderStatus = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMxServerURL() {
		return mxServerURL;
	}

	public void setMxServerURL(String mxServerURL) {
		this.mxServerURL = mxServerURL;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public Timestamp getLastUpdatedOn() {
		return this.lastUpdatedOn;
	}

	public void setLastUpdatedOn(Timestamp lastUpdatedOn) {
		this.lastUpdatedOn = lastUpdatedOn;
	}

	public Timestamp getLastSkippedUpdatedOn() {
		return lastSkippedUpdatedOn;
	}

	public void setLastSkippedUpdatedOn(Timestamp lastSkippedUpdatedOn) {
		this.lastSkippedUpdatedOn = lastSkippedUpdatedOn;
	}

	public void setProviderStatus(SubscriptionStatusType status) {
		this.providerStatus = status;
	}

	public SubscriptionStatusType getProviderStatus() {
		return this.providerStatus;
	}

	public void setLastDownloadTime(Timestamp downloadTimeStamp) {
		this.lastDownloadTime = downloadTimeStamp;
	}

	public Timestamp getLastDownloadTime() {
		return this.lastDownloadTime;
	}

	public void setLastDownloadQuality(Transfer.TransferDownloadQuality downloadQuality) {
		this.lastDownloadQuality = downloadQuality;
	}

	public Transfer.TransferDownloadQuality getLastDownloadQuality() {
		return this.lastDownloadQuality;
	}

	public SubscriptionStatusType getNewProviderStatus() {
		return newProviderStatus;
	}

	public void setNewProviderStatus(SubscriptionStatusType newProviderStatus) {
		this.newProviderStatus = newProviderStatus;
	}

	public boolean getDownloadExistingPackages() { return downloadExistingPackages; }

	public void setDownloadExistingPackages(boolean downloadExistingPackages) {
		this.downloadExistingPackages = downloadExistingPackages;
	}

	/**
	 * Lists only some fields. The password, channel name, upload path, API version and all boolean
	 * flags are left out.
	 */
	@Override
	public String toString() {
		return "Subscription [name=" + name + ", mxServerURL=" + mxServerURL + ", categoryId=" + categoryId +
		       ", categoryName=" + categoryName + ", username=" + username + ", downloadPath=" + downloadPath +
		       ", lastUpdatedOn=" + lastUpdatedOn + ", lastSkippedUpdatedOn=" + lastSkippedUpdatedOn +
		       ", providerStatus=" + providerStatus + ", lastDownloadTime=" + lastDownloadTime + ", " +
				"lastDownloadQuality=" +
		       lastDownloadQuality + "]";
	}

	public boolean getCanDownload() {
		return canDownload;
	}

	public void setCanDownload(boolean isDownload) {
		this.canDownload = isDownload;
	}

	public boolean getCanUpload() {
		return canUpload;
	}

	public void setCanUpload(boolean isUpload) {
		this.canUpload = isUpload;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	/**
	 * Walks the list in order and adds each element for which predicate.evaluate returns true to a
	 * new ArrayList, so the result keeps the input order and the input list is not modified. For
	 * example, with [A, B, C] where only B matches, the result is [B]. An empty list gives an
	 * empty result. A null list throws NullPointerException, and so does a null predicate once the
	 * list has an element.
	 */
	public static List<Subscription> filterSubscriptionsListByPredicate(List<Subscription> subscriptions, Predicate<Subscription> predicate) {
		List<Subscription>       matchingSubscriptions = new ArrayList<Subscription>();
		for (Subscription subscription : subscriptions) {
			if (predicate.evaluate(subscription))
				matchingSubscriptions.add(subscription);
		}

		return matchingSubscriptions;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public boolean getEnableDownload() { return enableDownload; }
	public void setEnableDownload(boolean enableDownload) { this.enableDownload = enableDownload; }

	public boolean getEnableUpload() { return enableUpload; }
	public void setEnableUpload(boolean enableUpload) { this.enableUpload = enableUpload; }

	public boolean getPollForChildren() {return pollForChildren;}

	public void setPollForChildren(boolean b) {pollForChildren = b;}

	public boolean getCreateUniqueDownloadDirectory() {return createUniqueDownloadDirectory; }

	public void setCreateUniqueDownloadDirectory(boolean createUniqueDownloadDirectory) {
		this.createUniqueDownloadDirectory = createUniqueDownloadDirectory;
	}

	public boolean getPreserveFileVersion() {return preserveFileVersion;}

	public void setPreserveFileVersion(boolean preserveFileVersion) {
		this.preserveFileVersion = preserveFileVersion;
	}
}
