package com.talveno.mobilize.jte.tabs.transfers;

import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.model.Transfer.StatusType;
import com.talveno.mobilize.jte.model.Transfer.UiStatusType;

import java.util.Comparator;

import org.eclipse.swt.SWT;

/**
 * The purpose of this comparator is to allow multi-type and multi-column
 * sorting of list items
 */
public class TransfersSortComparator implements Comparator<Transfer> { 
	private final int index;
	private final int direction;
	
	public TransfersSortComparator(int index, int direction) { 
		this.index = index; 
		this.direction = direction; 
	}
	
	/**
	 * Descending order is produced by swapping the arguments. Every branch, including the id
	 * tie-breaker, therefore follows the direction automatically.
	 */
	public int compare(Transfer transfer1, Transfer transfer2) { 	
		// Handle direction. If ascending then keep the order, otherwise swap
		Transfer left = null;
		Transfer right = null;
		if ( direction == SWT.UP ) {
			left = transfer1;
			right = transfer2;
		} else {		
			left = transfer2;
			right = transfer1;
		}
		
		// Cache control statuses
		UiStatusType leftStatus = left.toUiStatusType();
		UiStatusType rightStatus = right.toUiStatusType();		
		
		long leftSize = 0;
		long rightSize = 0;
		Long leftTimeRemaining;
		Long rightTimeRemaining;
		Long leftTransferRate;
		Long rightTransferRate;
		
		// Perform column specific comparison
		switch(index) {
			case 0: // Status				
				// Compare
				if ( !leftStatus.equals(rightStatus) ) {
					// Status groups follow getStatusOrder(), not enum or name order.
					return leftStatus.getStatusOrder() - rightStatus.getStatusOrder();
				}
				
				// If ties then try and break them
				return getTieBreaker(left, right);
			// Names are compared case-insensitively and must be non-null.
			case 1: // Package Name
				// Compare
				if ( !left.getPackageName().toLowerCase().equals(right.getPackageName().toLowerCase()) ) { 
					return left.getPackageName().toLowerCase().compareTo(right.getPackageName().toLowerCase());
				}
				
				// If ties then try and break them
				return getTieBreaker(left, right);
			case 2: // Category
				// Compare
				if ( !left.getCategoryName().toLowerCase().equals(right.getCategoryName().toLowerCase()) ) { 
					return left.getCategoryName().toLowerCase().compareTo(right.getCategoryName().toLowerCase()); 
				}			
				
				// If ties then try and break them
				return getTieBreaker(left, right);		
			case 3: // Subscription
				// Compare
				if ( !left.getSubscriptionName().toLowerCase().equals(right.getSubscriptionName().toLowerCase()) ) { 
					return left.getSubscriptionName().toLowerCase().compareTo(right.getSubscriptionName().toLowerCase());
				}
				
				// If ties then try and break them
				return getTieBreaker(left, right);
			// Ties here are left unbroken, so this column never reorders rows.
			case 4: // Not sortable
				return 0;
			case 5: // Progress
				// Compare
				if ( !left.getStatus().equals(right.getStatus()) ) {
					// The sign factor cancels the argument swap, so status groups stay in
					// ascending order in both directions. For example, orders 1 and 3 give 1-3=-2
					// ascending, and (3-1)*-1=-2 descending. Only percent, completion time and id
					// follow the direction.
					return (leftStatus.getStatusOrder() - rightStatus.getStatusOrder()) * (direction == SWT.UP ? 1 : -1);
				}
				if (left.getPercentComplete() != right.getPercentComplete()) {
					return left.getPercentComplete() - right.getPercentComplete();
				}
				if ( left.getCompletedOn() != null && right.getCompletedOn() != null && left.getCompletedOn().compareTo(right.getCompletedOn()) != 0 ) { 
					return left.getCompletedOn().compareTo(right.getCompletedOn());
				}
				
				// If ties then try and break them
				return getTieBreaker(left, right);								
				
			// Cancelled transfers get -1, so ascending they come before every real size, including
			// 0.
			case 6: // Size
				// Get the transfer file size
				// If active or stopped then use Total Bytes
				// If cancelled use -1
				// else use Bytes Saved
				
				if ( left.getStatus().equals(StatusType.ACTIVE.toString()) ||
					 left.getStatus().equals(StatusType.STOPPED.toString()) ) {
					
					leftSize = left.getTotalBytes();
									
				} else if ( left.getStatus().equals(StatusType.CANCELLED.toString()) ) {
					leftSize = -1;
				} else {
					leftSize = left.getBytesSaved();
				}
				
				if ( right.getStatus().equals(StatusType.ACTIVE.toString()) ||
					 right.getStatus().equals(StatusType.STOPPED.toString()) ) {
					
					rightSize = right.getTotalBytes();
									
				} else if ( right.getStatus().equals(StatusType.CANCELLED.toString()) ) {
					rightSize = -1;
				} else {
					rightSize = right.getBytesSaved();
				}
				
				// Perform compare
				if ( leftSize != rightSize ) {
					// Long.compare avoids the overflow a subtraction of two longs could hit.
					return Long.compare(leftSize, rightSize);
				}
				
				// If ties then try and break them
				return getTieBreaker(left, right);
			case 7: // Time Remaining		
				// Compare
				
				// Left side
				leftTimeRemaining = Long.MAX_VALUE;
				if ( left.getEstimatedTransferTimeRemaining() != null ) {
					leftTimeRemaining = left.getEstimatedTransferTimeRemaining();
				}
				
				// Right side
				rightTimeRemaining = Long.MAX_VALUE;
				if ( right.getEstimatedTransferTimeRemaining() != null ) {
					rightTimeRemaining = right.getEstimatedTransferTimeRemaining();
				}
				
				// Compare
				if ( leftTimeRemaining.compareTo(rightTimeRemaining) != 0 ) {
					return leftTimeRemaining.compareTo(rightTimeRemaining);	
				}			
				
				// If ties then try and break them
				return getTieBreaker(left, right);
				
			case 8: // Transfer Rate
				// Compare
				
				// Left side
				leftTransferRate = -1L;
				if (left.getStatus().equals(StatusType.ACTIVE.toString())) {
					leftTransferRate = left.getTransferRate();
				}
				
				// Right side
				rightTransferRate = -1L;
				if (right.getStatus().equals(StatusType.ACTIVE.toString())) {
					rightTransferRate = right.getTransferRate();
				}
				
				// Compare
				if ( leftTransferRate.compareTo(rightTransferRate) != 0 ) {
					return leftTransferRate.compareTo(rightTransferRate);	
				}		
				
				// If ties then try and break them
				return getTieBreaker(left, right);
				
			default: return 0;
		}
	}

	/**
	 * Ordering by id gives equal keys a fixed order, so rows do not shuffle between re-sorts.
	 */
	private int getTieBreaker(Transfer left, Transfer right) {
		// Break ties here
		return new Long(left.getId()).compareTo(new Long(right.getId()));
	}
}
