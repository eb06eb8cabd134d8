/*
 * Field validator for the channel choice in a subscription edit dialog. It ignores the typed text
 * and checks the dialog's current subscription instead. It fails when no category is chosen, or
 * when another subscription in the list has the same category id and server URL, and it never
 * reports a warning.
 */
package com.talveno.mobilize.jte.validation;

import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.EditSubscriptionDialog;
import com.talveno.mobilize.jte.utils.Predicate;

import java.util.List;

public class ChannelValidator implements IFieldValidator<String> {
	/**
	 * Read again on every isValid call, so the check always follows the dialog's current
	 * subscription.
	 */
	protected EditSubscriptionDialog editSubscriptionDialog = null;
	/**
	 * Stored by reference, so any later change its owner makes to the list affects validation.
	 */
	protected List<Subscription> existingSubscriptions = null;
	/**
	 * Set only on failure and never reset, so after a pass it still holds the previous message.
	 */
	protected String errorMessage = null;
	
	public ChannelValidator(EditSubscriptionDialog editSubscriptionDialog, List<Subscription> existingSubscriptions) {
		this.editSubscriptionDialog = editSubscriptionDialog;
		this.existingSubscriptions = existingSubscriptions;
	}
	
	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getWarningMessage() {
		return null;
	}

	@Override
	public boolean isValid(String contents) {
		boolean isValid = true;
		// A category id of -1 means none is chosen, and the duplicate search is skipped in that
		// case.
		if(editSubscriptionDialog.getSubscription().getCategoryId()==-1L) {
			isValid=false;
			errorMessage=Messages.getString("EditSubscriptionDialog.channelNameText.error.required");
		}
		else {
			// The predicate reads the dialog's subscription on each test rather than capturing it
			// once.
			java.util.List<Subscription> sameChannelIdSubscriptions = Subscription.filterSubscriptionsListByPredicate(existingSubscriptions, new Predicate<Subscription>() {
				@Override
				public boolean evaluate(Subscription testSubscription){
					// Example: editing id 5 with category 3 at URL u fails if id 7 also has
					// category 3 at u, while id 5 itself is skipped.
					return testSubscription.getCategoryId()==editSubscriptionDialog.getSubscription().getCategoryId() &&
							testSubscription.getMxServerURL().equals(editSubscriptionDialog.getSubscription().getMxServerURL()) &&
							testSubscription.getId()!=editSubscriptionDialog.getSubscription().getId();
				}
			});
			if(sameChannelIdSubscriptions.size()>0) {
				isValid=false;
				errorMessage=Messages.getString("EditSubscriptionDialog.channelNameText.error.duplicate");
			}
		}
		
		return isValid;
	}

	@Override
	public boolean warningExist(String contents) {
		return false;
	}

}
