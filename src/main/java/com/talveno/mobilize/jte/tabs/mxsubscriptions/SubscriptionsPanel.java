/*
 * Fills a tab with a toolbar row above a lower area, where a bordered "no subscriptions" notice
 * and the subscriptions table share one FormLayout. The constructor builds only the root
 * composite; init must be called afterwards and builds the toolbar container, the notice, the
 * table and then the toolbar items, whose listeners take the table. refreshPanelContents schedules
 * the notice's visibility on a Display timer: it is hidden at once when subscriptions exist and
 * shown after a delay when none do. A new schedule cancels any pending one, so the last call
 * decides. refreshButtons sets the toolbar items from the table selection and the main controller,
 * and reload reloads the table and then refreshes the buttons.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.table.Refreshable;
import com.talveno.mobilize.jte.tabs.common.CommonRightAnchoredToolBar;
import com.talveno.mobilize.jte.tabs.common.SigToolbarItem;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners.AddSubsciptionListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners.DeleteSubsciptionListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners.EditSubsciptionListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners.OpenDownloadFolderListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners.OpenUploadFolderListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class SubscriptionsPanel extends CTabItem implements Refreshable {
	protected Composite composite = null;
	
	protected SigToolbarItem addButton = null;
	protected SigToolbarItem editButton = null;
	protected SigToolbarItem deleteButton = null;
	protected SigToolbarItem downloadFolderButton = null;
	protected SigToolbarItem uploadFolderButton = null;
	protected SigToolbarItem separator = null;
	
	/**
	 * Created by initToolbarShell and used as the parent of both toolbars in initToolbar, so it
	 * must exist first.
	 */
	Composite toolbarContainer;
	
	protected SubscriptionsTable subscriptionsTable;
	
	final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
	
	protected Composite panelLowerContents;
	protected Composite subscriptionsTableComposite;
	protected Composite addSubscriptionNoticeComposite;
	protected Composite subscriptionTableComposite;
	
	protected MainController mainController;
	protected CommonRightAnchoredToolBar rightAnchoredBar;
	
	/**
	 * Delay in milliseconds before the notice is shown when there are no subscriptions.
	 */
	private final static int SHOW_SUBSCRIPTION_NOTICE_DELAY = 1000;
	
	/**
	 * The runnable most recently scheduled, kept so the next schedule can cancel it.
	 */
	private Runnable pendingNoticeRunnable = null;

	public SubscriptionsPanel(CTabFolder parent, int style) {
		super(parent, style);
		
		// Used to count the subscriptions, check for a free subscription slot and look up a
		// subscription by id.
		this.mainController = ServiceFactoryImpl.getInstance().getMainController();
		
		setText(Messages.getString("SubscriptionsPanel.title"));
		
		// The root composite's parent is the folder, as SWT requires for a tab item's control.
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		
		setControl(composite);
	}

	public void init() {
		// Built first so the toolbar is the first row of the root grid, above the lower contents.
		initToolbarShell();
		GridData gridData = new GridData(GridData.FILL_BOTH);
		GridLayout gridLayout;
		FormData formData;
		gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		
		panelLowerContents = new Composite(composite, SWT.NONE);
		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 0;
		formLayout.marginWidth = 0;
		panelLowerContents.setLayout(formLayout);
		panelLowerContents.setLayoutData(gridData);
		
		//---------------------------------------------------------------------------------------------------
		// Setup and initialize the no subscriptions message if need be.
		//---------------------------------------------------------------------------------------------------
		addSubscriptionNoticeComposite = new Composite(panelLowerContents, SWT.BORDER);
		addSubscriptionNoticeComposite.setLayout(new GridLayout());
		// The notice is inset 20 pixels left and right and 25 at the bottom, with a top offset of
		// 30 on Mac OS X and 40 elsewhere, and starts hidden.
		formData = new FormData();
		formData.left = new FormAttachment(0, 20);
		formData.right = new FormAttachment(100, -20);
		formData.top = new FormAttachment(0, ThickClient.MAC_OS_X ? 30 : 40);
		formData.bottom = new FormAttachment(100, -25);
		addSubscriptionNoticeComposite.setLayoutData(formData);
		addSubscriptionNoticeComposite.setVisible(false);
		
		Label addSubscriptionNoticeHeaderLabel = new Label(addSubscriptionNoticeComposite, SWT.WRAP);
		FontData[] fontData = addSubscriptionNoticeHeaderLabel.getFont().getFontData();
		fontData[0].setStyle(SWT.BOLD);
		// A bold copy of the label's font is a native resource, so the dispose listener frees it
		// when the label goes away.
		final Font boldFont = new Font(Display.getDefault(),fontData[0]);
		addSubscriptionNoticeHeaderLabel.setFont(boldFont);
		addSubscriptionNoticeHeaderLabel.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		addSubscriptionNoticeHeaderLabel.setText(Messages.getString("SubscriptionsPanel.noSubscriptionsHeader"));
		addSubscriptionNoticeHeaderLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label addSubscriptionNoticeTextLabel = new Label(addSubscriptionNoticeComposite, SWT.WRAP);
		addSubscriptionNoticeTextLabel.setText(Messages.getString("SubscriptionsPanel.noSubscriptionsMessage"));
		addSubscriptionNoticeTextLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		//--------------------------------------------------------------------------------------------------- 
		// Initialize the main subscription table composite
		//---------------------------------------------------------------------------------------------------
		subscriptionTableComposite = new Composite(panelLowerContents, SWT.NONE);
		subscriptionTableComposite.setLayout(gridLayout);
		formData = new FormData();
		// The table composite fills the whole lower area with no insets.
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		formData.top = new FormAttachment(0, 0);
		formData.bottom = new FormAttachment(100, 0);
		subscriptionTableComposite.setLayoutData(formData);
		
		subscriptionsTable = new SubscriptionsTable(subscriptionTableComposite, this);
		subscriptionsTable.init();
		subscriptionsTable.getTable().redraw();
		
		// Runs after the table exists because the edit, delete and folder listeners take it;
		// refreshPanelContents then schedules the notice.
		initToolbar();

		// Handle showing the no subscriptions warning.
		refreshPanelContents();
	}
	
	public void refreshPanelContents() {
		// Example: zero subscriptions schedule the notice to show after 1000 ms; any subscription
		// hides it with delay 0, cancelling a pending show.
		if (this.mainController.getAllSubscriptions().size() > 0) {
			showSubscriptionNoticeWithDelay(false, 0);
		} else {
			showSubscriptionNoticeWithDelay(true, SHOW_SUBSCRIPTION_NOTICE_DELAY);
		}
	}
	
	protected void initToolbar() {
		GridLayout gridlayout;
		FormData formData;
		//Left toolbar
		Composite leftAnchoredToolBar = new Composite(toolbarContainer, 8388608);
		gridlayout = new GridLayout();
		// Six columns, one for each item added below.
		gridlayout.numColumns = 6;
		formData = new FormData();
		leftAnchoredToolBar.setLayout(gridlayout);
		leftAnchoredToolBar.setLayoutData(formData);

		//Add button
		addButton = new SigToolbarItem(leftAnchoredToolBar, Messages.getString("MainDialog.addImageName"),
			Messages.getString("MainDialog.addPressedImageName"), Messages.getString("MainDialog.addDisabledImageName"),
			Messages.getString("SubscriptionsPanel.add.toolTip"), new AddSubsciptionListener(), true);
		addButton.setLayoutData(getButtonGridData());

		//Edit button
		editButton = new SigToolbarItem(leftAnchoredToolBar, Messages.getString("MainDialog.editImageName"),
			Messages.getString("MainDialog.editPressedImageName"), Messages.getString("MainDialog.editDisabledImageName"),
			Messages.getString("SubscriptionsPanel.edit.toolTip"), new EditSubsciptionListener(subscriptionsTable), false);
		editButton.setLayoutData(getButtonGridData());

		// Delete button
		deleteButton = new SigToolbarItem(leftAnchoredToolBar, Messages.getString("TransfersPanel.deleteImageName"),
				Messages.getString("TransfersPanel.deleteImagePressedName"), Messages.getString("TransfersPanel.deleteImageDisabledName"),
				Messages.getString("SubscriptionsPanel.delete.toolTip"), new DeleteSubsciptionListener(subscriptionsTable), false);
		deleteButton.setLayoutData(getButtonGridData());

		//Separator
		separator = new SigToolbarItem(leftAnchoredToolBar, Messages.getString("MainDialog.separatorImageName"),
			Messages.getString("MainDialog.separatorImageName"), Messages.getString("MainDialog.separatorImageName"),
			"", null, false);
		// The separator reuses one image for all three states, has an empty tooltip and no
		// listener.
		separator.setLayoutData(getButtonGridData());

		//Download folder
		downloadFolderButton = new SigToolbarItem(leftAnchoredToolBar, Messages.getString("MainDialog.downloadFolderImageName"),
				Messages.getString("MainDialog.downloadFolderPressedImageName"), Messages.getString("MainDialog.downloadFolderDisabledImageName"),
				Messages.getString("MainDialog.downloadFolder.toolTip"), new OpenDownloadFolderListener(subscriptionsTable), false);
		downloadFolderButton.setLayoutData(getButtonGridData());		
		
		//Upload folder
		uploadFolderButton = new SigToolbarItem(leftAnchoredToolBar, Messages.getString("MainDialog.uploadFolderImageName"),
				Messages.getString("MainDialog.uploadFolderPressedImageName"), Messages.getString("MainDialog.uploadFolderDisabledImageName"),
				Messages.getString("MainDialog.uploadFolder.toolTip"), new OpenUploadFolderListener(subscriptionsTable), false);
		uploadFolderButton.setLayoutData(getButtonGridData());		
		
		leftAnchoredToolBar.pack();
		
		//Right toolbar
		rightAnchoredBar = new CommonRightAnchoredToolBar();
        // The right-hand toolbar goes into the same container as the left one.
        rightAnchoredBar.showToolbar(toolbarContainer);
        
        toolbarContainer.pack();
        
		composite.pack();
	}
	
	protected void initToolbarShell() {
		toolbarContainer = new Composite(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.verticalIndent = 0;
		toolbarContainer.setLayoutData(gridData);
		
		FormLayout formLayout = new FormLayout();
		toolbarContainer.setLayout(formLayout);
	}
	
	/**
	 * Each call returns a new 24x24 cell, because SWT layout data must not be shared between
	 * controls.
	 */
	public GridData getButtonGridData() {
		GridData gridData = new GridData();
		gridData.widthHint = 24;
		gridData.heightHint = 24;
		return gridData;
	}

	public void refreshButtons() {
		// Add follows the controller's free-slot check, edit needs exactly one selected row and
		// delete needs at least one.
		addButton.setEnabled(mainController.hasAvailableSubscriptionSlot());
		editButton.setEnabled(subscriptionsTable.getTable().getSelectionCount() == 1);
		deleteButton.setEnabled(subscriptionsTable.getTable().getSelectionCount() > 0);
		if (subscriptionsTable.getTable().getSelectionCount() == 1) {
			// Each row's data holds the subscription id as a Long; if the lookup returns null, the
			// folder buttons are left as they were, as they are when the selection is not exactly
			// one row.
			Subscription selectedSubscription = this.mainController.getSubscription((Long) this.subscriptionsTable.getTable().getSelection()[0].getData());
			if (selectedSubscription != null) {
				downloadFolderButton.setEnabled(selectedSubscription.getEnableDownload());
				uploadFolderButton.setEnabled(selectedSubscription.getEnableUpload());
			}
		}
	}
	
	public SubscriptionsTable getSubscriptionsTable() {
		return subscriptionsTable;
	}

	public void reload() {
		// The table reloads first so the buttons reflect the reloaded rows.
		this.subscriptionsTable.reloadObjectsFromDbBuffered();
		
		refreshButtons();
	}
	
	public CommonRightAnchoredToolBar getRightToolbar() {
		return this.rightAnchoredBar.getToolBar();
	}
	
	protected void showSubscriptionNoticeWithDelay(boolean show, int delay) {
		if (pendingNoticeRunnable != null) {
			// A delay of -1 cancels the pending run of that runnable, so an earlier show cannot
			// fire after a later hide.
			Display.getDefault().timerExec(-1, pendingNoticeRunnable);
		}
		pendingNoticeRunnable = new ShowSubscriptionNoticeRunnable(show);
		Display.getDefault().timerExec(delay, pendingNoticeRunnable);
	}
	
	protected class ShowSubscriptionNoticeRunnable implements Runnable {
		boolean show = false;
		
		public ShowSubscriptionNoticeRunnable(boolean show) {
			this.show = show;
		}
		
		@Override
		public void run() {
			// The timer may fire after the panel is disposed, so the notice is checked before use.
			if (addSubscriptionNoticeComposite != null && !addSubscriptionNoticeComposite.isDisposed()) {
				addSubscriptionNoticeComposite.setVisible(show);
			}
		}
	}
}
