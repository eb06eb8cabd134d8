/*
 * Orders Subscription rows for a sortable table. The column index picks the sort key, and the SWT
 * direction flag decides whether the two arguments are compared as given or swapped, so one code
 * path gives both ascending and descending order. Text keys compare case-insensitively. Every tie
 * falls back to the numeric id, so rows with equal keys still get a fixed order.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions;

import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Subscription.SubscriptionStatusType;

import java.util.Comparator;

import org.eclipse.swt.SWT;

public class SubscriptionsSortComparator implements Comparator<Subscription> {
	/**
	 * Column the sort is keyed on; 1 to 5 match the table's columns, and any other value makes
	 * compare return 0.
	 */
	private final int index;
	private final int direction;
			
	public SubscriptionsSortComparator(int index, int direction){
		this.index = index;
		this.direction = direction;
	}
	
	@Override
	public int compare(Subscription subscription1, Subscription subscription2) {
		
		Subscription left = null;
		Subscription right = null;

		// Swapping the operands rather than negating a result reverses the whole ordering,
		// tie-breaker included: with a non-UP direction, rows with ids 3 and 7 that tie on the key
		// come out 7 before 3.
		if (this.direction == SWT.UP) {
			left = subscription1;
			right = subscription2;
		} else {
			left = subscription2;
			right = subscription1;
		}

		switch (this.index) {
    		case 1:
    			if( left.getCategoryName().toLowerCase().compareTo( right.getCategoryName().toLowerCase() ) != 0 ) {
    				return( left.getCategoryName().toLowerCase().compareTo( right.getCategoryName().toLowerCase() ) );
    			} else {
    				// Tie breaker
    				return( getTieBreaker(left, right) );
    			}
    		case 2:
    			if( left.getName().toLowerCase().compareTo( right.getName().toLowerCase() ) != 0 ) {
    				return( left.getName().toLowerCase().compareTo( right.getName().toLowerCase() ) );
    			} else {
    				// Tie breaker
    				return( getTieBreaker(left, right) );
    			}
    		case 3:
				// if not enabled, substitute empty String instead
    			String leftDownloadPath = left.getDownloadPath().toLowerCase();
				// The path is lowercased first and then discarded when the download is disabled,
				// so disabled rows sort as an empty string and group first in ascending order,
				// matching the empty cell the table shows.
				if( left.getEnableDownload() == false )
					leftDownloadPath = "";
				
    			String rightDownloadPath = right.getDownloadPath().toLowerCase();
				if( right.getEnableDownload() == false )
					rightDownloadPath = "";
				
    			if( leftDownloadPath.compareTo( rightDownloadPath ) != 0 ) {
					return( leftDownloadPath.compareTo( rightDownloadPath ) );
				} else {
    				// Tie breaker
    				return( getTieBreaker(left, right) );
    			}
    		case 4:
				// if not enabled, substitute empty String instead
    			String leftUploadPath = left.getUploadPath().toLowerCase();
				if( left.getEnableUpload() == false )
					leftUploadPath = "";
				
    			String rightUploadPath = right.getUploadPath().toLowerCase();
				if( right.getEnableUpload() == false )
					rightUploadPath = "";
				
    			if( leftUploadPath.compareTo( rightUploadPath ) != 0 ) {
					return( leftUploadPath.compareTo( rightUploadPath ) );
				} else {
    				// Tie breaker
    				return( getTieBreaker(left, right) );
    			}
    		case 5:
    			// Statuses compare by enum declaration order; only rows with equal status reach
    			// the secondary keys below.
    			if( left.getProviderStatus().compareTo( right.getProviderStatus() ) != 0 ) {
					return( left.getProviderStatus().compareTo( right.getProviderStatus() ) );
				} else {
	    			//Secondary sort by last download time
	    			if (left.getProviderStatus().equals(SubscriptionStatusType.GOOD) == true ) {
	    				if( left.getLastDownloadTime() == null && right.getLastDownloadTime() == null ) {
	    					//if both are null, use tie breaker
	    					return( getTieBreaker(left, right) );
	    				}else if (left.getLastDownloadTime() ==null ){
	    					//If only one is null, it sorts first.
	    					return -1;
	    				}else if (right.getLastDownloadTime() ==null){
	    					return 1;
	    				} else {
	    					// With both times set, the order is chronological, and the id decides
	    					// only exact ties.
	    					if( left.getLastDownloadTime().compareTo( right.getLastDownloadTime() ) != 0 ) {
	    						return( left.getLastDownloadTime().compareTo( right.getLastDownloadTime() ) );
	    					} else {
	    						// Tie breaker
	    						return( getTieBreaker(left, right) );
	    					}
	    				}
					}else{
						//Both have the same non-good status, so we just do the tie breaker.
						return( getTieBreaker(left, right) );
					}
				}
		} 
		// Reached only for indexes outside 1 to 5, such as icon column 0, so every pair counts as
		// equal there.
		return 0;
	}

	/**
	 * Compares ids numerically through boxed Long values; for descending sorts the operands arrive
	 * already swapped.
	 */
	private int getTieBreaker(Subscription left, Subscription right){
		return (Long.valueOf(left.getId()).compareTo(Long.valueOf(right.getId())));
	}
}
