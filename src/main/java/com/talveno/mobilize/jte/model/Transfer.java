/*
 * Records one upload or download: its subscription, channel, package, status text, timestamps,
 * paths and delivery id, plus @Transient progress figures such as byte counts, rate, percent done
 * and time estimates. The direction comes from packageId alone: a positive id means upload and
 * anything else means download. toUiStatusType combines the stored status string with that
 * direction to choose a UiStatusType, each of which carries an order number and tooltip text
 * fetched from Messages. TransferDownloadQuality attaches an integer to each way a download may be
 * rated.
 */
package com.talveno.mobilize.jte.model;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.annotation.Transient;

import java.sql.Timestamp;

public class Transfer extends Persisted {

    /**
     * The stored status is plain text. toUiStatusType upper-cases it and parses it with valueOf,
     * so it must spell one of these names, in any letter case.
     */
    public enum StatusType {
        PENDING,
        QUEUED,
        ACTIVE,
        STOPPED,
        CANCELLED,
        DELIVERING,
        SUCCESSFUL,
        FAILURE,
        DELIVERY_FAILURE,
        RETRYING,
        EXISTINGDIRECTORY,
        EXISTINGFILE
    }

    /**
     * statusOrder runs from 0 to 18 in declaration order. Some constants share a Messages key, for
     * example ACTIVE and ACTIVE_DOWNLOADING, and QUEUED and PENDING, so they show the same tooltip
     * text.
     */
    public enum UiStatusType {

        ACTIVE (0,Messages.getString("TransferPanel.status.activeDownload.toolTip")),
		ACTIVE_DOWNLOADING (1, Messages.getString("TransferPanel.status.activeDownload.toolTip")),
		ACTIVE_UPLOADING   (2, Messages.getString("TransferPanel.status.activeUpload.toolTip")),
		RETRYING (3,Messages.getString("TransferPanel.status.retrying.toolTip")),
		DELIVERING   (4, Messages.getString("TransferPanel.status.activeDelivery.toolTip")),
		QUEUED   (5, Messages.getString("TransferPanel.status.downloadQueued.toolTip")),
		QUEUED_DOWNLOADING   (6, Messages.getString("TransferPanel.status.queuedDownload.toolTip")),
		QUEUED_UPLOADING   (7, Messages.getString("TransferPanel.status.queuedUpload.toolTip")),
		PENDING   (8, Messages.getString("TransferPanel.status.downloadQueued.toolTip")),
		PENDING_UPLOAD   (9, Messages.getString("TransferPanel.status.uploadQueued.toolTip")),
		STOPPED   (10, Messages.getString("TransferPanel.status.stopped.toolTip")),
		CANCELLED (11,Messages.getString("TransferPanel.status.cancelled.toolTip")),
		FAILURE   (12, Messages.getString("TransferPanel.status.error.toolTip")),
		DELIVERY_FAILURE   (13,Messages.getString("TransferPanel.status.delivery.failed.toolTip") ),
		DOWNLOAD_SUCCESSFUL   (14,Messages.getString("TransferPanel.status.complete.toolTip")),
		DELIVERED    (15, Messages.getString("TransferPanel.status.delivered.toolTip")),
		UNKNOWN   (16,Messages.getString("TransferPanel.status.unknown.toolTip")),
		EXISTINGDIRECTORY(17, Messages.getString("TransferPanel.status.existingdirectory.toolTip")),
		EXISTINGFILE(18, Messages.getString("TransferPanel.status.existingdirectory.toolTip"));

        protected int statusOrder;
        protected String toolTip;

        UiStatusType(int statusOrder, String toolTip) {
            this.statusOrder = statusOrder;
            this.toolTip = toolTip;
        }

        public int getStatusOrder() {
            return statusOrder;
        }

        public String getToolTip() { return toolTip; }
    }

	/**
	 * Each constant carries a fixed integer, from -1 for ERROR through 0 for NONE up to 3 for UDP,
	 * and getQuality returns it.
	 */
	public enum TransferDownloadQuality {
    	ERROR(-1),      // Used to indicate an issue
    	NONE(0),        // Nothing downloaded
    	HTTP(1),
    	TCP(2),
    	UDP(3);
    	int quality;
        TransferDownloadQuality(int quality) {
            this.quality = quality;
        }

        public int getQuality() {
            return quality;
        }
    }

    /**
     * Because packageId starts at -1, a new Transfer counts as a download until a positive id is
     * set. An id of 0 also counts as a download, since only values above zero make isUpload true
     * and these two methods always give opposite answers.
     */
    public boolean isUpload() { return packageId > 0; }
    public boolean isDownload() { return packageId <= 0; }

    protected long   subscriptionId   = -1;
    protected long   channelId   = -1;
    protected String packageName      = null;

    /**
     * Kept as a String rather than a StatusType. A value that does not parse makes toUiStatusType
     * throw.
     */
    protected String status           = null;
    protected Timestamp createdOn         = null;
    protected Timestamp completedOn       = null;
    protected long   packageId = -1;
    protected long   deliveryId = -1; // ID of the entry in the delivery table
    protected String downloadPath;
    protected String uploadPath;

    @Transient
    protected String subscriptionName = null;
    @Transient
    protected String categoryName     = null;
    @Transient
    protected int    percentComplete  = 0;
    @Transient
    protected long totalBytes;
    @Transient
    protected long bytesTransferred;
    @Transient
    protected long transferRate;
    @Transient
    protected String activeFilename = null;
	/**
	 * Boxed Longs, so both estimates can stay null until one is set. The getters may therefore
	 * return null.
	 */
	@Transient
	protected Long estimatedTransferTimeRemaining = null;
 	@Transient
	protected Long estimatedQueuedTimeRemaining = null;
    protected long bytesSaved = 0;
    @Transient
    protected String agentUploadPath = null;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    public String getActiveFilename() {
    	return this.activeFilename;
    }

    public void setActiveFilename(String activeFilename) {
    	this.activeFilename = activeFilename;
    }

    public Long getEstimatedTransferTimeRemaining() { return estimatedTransferTimeRemaining; }
    public void setEstimatedTransferTimeRemaining(Long estimatedTimeRemaining ) { this.estimatedTransferTimeRemaining = estimatedTimeRemaining; }

    public Timestamp getCreatedOn() { return createdOn; }
    public void setCreatedOn(Timestamp createdOn) { this.createdOn = createdOn; }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setBytesTransferred(long bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public void setTransferRate(long bytesPerSecond) {
        this.transferRate = bytesPerSecond;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public long getTransferRate() {
		return transferRate;
	}

	public Timestamp getCompletedOn() {
		return completedOn;
	}

	public void setCompletedOn(Timestamp completedOn) {
		this.completedOn = completedOn;
	}

    public long getBytesSaved() { return bytesSaved; }
    public void setBytesSaved(long bytesSaved) { this.bytesSaved = bytesSaved; }

    public Long getEstimatedQueuedTimeRemaining() { return estimatedQueuedTimeRemaining;}
    public void setEstimatedQueuedTimeRemaining(Long remaining) { this.estimatedQueuedTimeRemaining = remaining; }

	public long getDeliveryId() { return deliveryId; }
	public void setDeliveryId(long deliveryId) { this.deliveryId = deliveryId; }

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public long getPackageId() {
		return packageId;
	}

	public void setPackageId(long packageId) {
		this.packageId = packageId;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public String getAgentUploadPath() {
		return agentUploadPath;
	}

	public void setAgentUploadPath(String agentUploadPath) {
		this.agentUploadPath = agentUploadPath;
	}

	public long getChannelId() {
		return channelId;
	}

	public void setChannelId(long channelId) {
		this.channelId = channelId;
	}

	/**
	 * The upload paths and channelId are not included in this text.
	 */
	@Override
	public String toString() {
		return "Transfer [subscriptionId=" + subscriptionId + ", packageName=" + packageName +
		       ", status=" + status + ", createdOn=" + createdOn + ", completedOn=" + completedOn + ", packageId="
		       + packageId + ", deliveryId=" + deliveryId +
		       ", downloadPath=" + downloadPath + ", subscriptionName=" + subscriptionName + ", " +
		       "categoryName=" + categoryName +
		       ", percentComplete=" + percentComplete + ", totalBytes=" + totalBytes + ", bytesTransferred=" +
		       bytesTransferred + ", transferRate=" + transferRate + ", activeFilename=" + activeFilename +
		       ", estimatedTransferTimeRemaining=" + estimatedTransferTimeRemaining + ", " +
		       "estimatedQueuedTimeRemaining=" + estimatedQueuedTimeRemaining + ", bytesSaved=" + bytesSaved + "]";
	}

    /**
     * First parses the status, then maps it case by case, using isUpload to split ACTIVE, QUEUED,
     * PENDING and SUCCESSFUL by direction. For example, status "active" with packageId 42 gives
     * ACTIVE_UPLOADING, and with packageId -1 it gives ACTIVE_DOWNLOADING. A null status throws
     * NullPointerException, and text that names no StatusType throws IllegalArgumentException from
     * valueOf.
     */
    public UiStatusType toUiStatusType() {
		UiStatusType uiStatusType;
		StatusType statusType = StatusType.valueOf(getStatus().toUpperCase());
		switch (statusType) {
			case ACTIVE:
				if (isUpload()) {
					uiStatusType = UiStatusType.ACTIVE_UPLOADING;
				} else {
					uiStatusType = UiStatusType.ACTIVE_DOWNLOADING;
				}
				break;
			case QUEUED:
				if (isUpload()) {
					uiStatusType = UiStatusType.QUEUED_UPLOADING;
				} else {
					uiStatusType = UiStatusType.QUEUED_DOWNLOADING;
				}
				break;
			// Pending downloads keep the plain PENDING value. Only uploads get their own
			// PENDING_UPLOAD value.
			case PENDING:
				if (isUpload()) {
					uiStatusType = UiStatusType.PENDING_UPLOAD;
				} else {
					uiStatusType = UiStatusType.PENDING;
				}
				break;
			case DELIVERING:
				uiStatusType = UiStatusType.DELIVERING;
				break;
            case STOPPED:
                uiStatusType = UiStatusType.STOPPED;
                break;
            case CANCELLED:
                uiStatusType = UiStatusType.CANCELLED;
                break;
			// A successful upload is shown as DELIVERED, and a successful download as
			// DOWNLOAD_SUCCESSFUL.
			case SUCCESSFUL:
				if (isUpload()) {
					uiStatusType = UiStatusType.DELIVERED;
				} else {
					uiStatusType = UiStatusType.DOWNLOAD_SUCCESSFUL;
				}
				break;
            case FAILURE:
                uiStatusType = UiStatusType.FAILURE;
                break;
			case DELIVERY_FAILURE:
				uiStatusType = UiStatusType.DELIVERY_FAILURE;
				break;
            case RETRYING:
				uiStatusType = UiStatusType.RETRYING;
				break;
			case EXISTINGDIRECTORY:
				uiStatusType = UiStatusType.EXISTINGDIRECTORY;
				break;
			case EXISTINGFILE:
				uiStatusType = UiStatusType.EXISTINGFILE;
				break;
			default:
				uiStatusType = UiStatusType.UNKNOWN;
				break;
        }
        return uiStatusType;
    }
}
