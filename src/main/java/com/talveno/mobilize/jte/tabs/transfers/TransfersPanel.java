/*
 * Builds the Transfers tab: a container holding a TransfersTable and a toolbar of run, stop,
 * delete and open-folder buttons whose listeners act on that table. The constructor only creates
 * the container, so init() must be called next to build the table and toolbar. Until then the
 * buttons, the table and rightAnchoredBar are null. refreshButtons() enables each button from the
 * current selection and from each selected transfer's status as read through the transfer service.
 */
package com.talveno.mobilize.jte.tabs.transfers;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.model.Transfer.UiStatusType;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.table.Refreshable;
import com.talveno.mobilize.jte.tabs.common.CommonRightAnchoredToolBar;
import com.talveno.mobilize.jte.tabs.common.SigToolbarItem;
import com.talveno.mobilize.jte.tabs.transfers.listeners.DeleteTransferListener;
import com.talveno.mobilize.jte.tabs.transfers.listeners.OpenFolderListener;
import com.talveno.mobilize.jte.tabs.transfers.listeners.RunTransferListener;
import com.talveno.mobilize.jte.tabs.transfers.listeners.StopTransferListener;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 The purpose of this class is to provide a way for users to view and manipulate the 
 transfers list from a subscription.
 
 */
public class TransfersPanel extends CTabItem implements Refreshable {
	/**
	 * Logs under the ThickClient category, not under this class's name.
	 */
	protected static final Logger logger = Logger.getLogger(ThickClient.class);
	
	protected Composite mainContainer = null;
	protected SigToolbarItem runButton;
	protected SigToolbarItem stopButton;
	protected SigToolbarItem deleteButton;
	protected SigToolbarItem folderButton;
	protected SigToolbarItem seperator;

	protected TransfersTable transfersTable = null;
	protected CommonRightAnchoredToolBar rightAnchoredBar;	
	/**
	 * Run is enabled only when the single selected transfer is in one of these states.
	 */
	protected static final UiStatusType[] runnableStates = { UiStatusType.CANCELLED,
		UiStatusType.FAILURE, UiStatusType.DELIVERY_FAILURE, UiStatusType.STOPPED };
	/**
	 * Stop is enabled only for a single selected transfer in one of these states, and queued and
	 * retrying states count alongside the active ones.
	 */
	protected static final UiStatusType[] stoppableStates = { UiStatusType.ACTIVE, UiStatusType.ACTIVE_DOWNLOADING,
			UiStatusType.ACTIVE_UPLOADING, UiStatusType.QUEUED, UiStatusType.QUEUED_DOWNLOADING,
			UiStatusType.QUEUED_UPLOADING, UiStatusType.RETRYING };
	/**
	 * Open-folder also requires Transfer.isDownload() besides one of these states.
	 */
	public static final UiStatusType[] goToFolderStates = { UiStatusType.ACTIVE, UiStatusType.ACTIVE_DOWNLOADING,
			UiStatusType.STOPPED, UiStatusType.CANCELLED, UiStatusType.FAILURE, UiStatusType.DOWNLOAD_SUCCESSFUL, UiStatusType.RETRYING };
	
	public TransfersPanel(CTabFolder parent, int style) {
		super(parent, style);
		this.setText(Messages.getString("TransfersPanel.title"));

		// The container's parent is the CTabFolder, not the tab, as SWT requires for a CTabItem
		// control; the table and toolbar stack vertically in its GridLayout.
		mainContainer = new Composite(parent, SWT.NONE);
		mainContainer.setLayout(new GridLayout());

		this.setControl(mainContainer);
	}

	/**
	 * Initialize the widget.
	 */
	public void init() {
		// The table must exist before initToolbar(), since each button listener is built with the
		// transfersTable reference and would otherwise receive null.
		transfersTable = new TransfersTable(mainContainer, this);
		initToolbar();
		transfersTable.init();

		mainContainer.pack();
	}

	protected void initToolbar() {
		Composite toolbarContainer = new Composite(mainContainer, SWT.NONE);
		toolbarContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		FormLayout layout = new FormLayout();
		toolbarContainer.setLayout(layout);
		
		GridLayout gridlayout = new GridLayout();
		// Five columns keep the five items below in one row: run, stop, delete, separator, folder.
		gridlayout.numColumns = 5;
		Composite leftAnchoredToolBar = new Composite(toolbarContainer, SWT.NONE);
		leftAnchoredToolBar.setLayout(gridlayout);
		// An empty FormData places the left grid at the container's top-left at its preferred
		// size.
		leftAnchoredToolBar.setLayoutData(new FormData());

		runButton = new SigToolbarItem(leftAnchoredToolBar,
				Messages.getString("TransfersPanel.runImageName"),
				Messages.getString("TransfersPanel.runImagePressedName"),
				Messages.getString("TransfersPanel.runImageDisabledName"),
				Messages.getString("TransfersPanel.run.toolTip"),
				new RunTransferListener(transfersTable), false);
		runButton.setLayoutData(getButtonGridData());

		stopButton = new SigToolbarItem(leftAnchoredToolBar,
				Messages.getString("TransfersPanel.stopImageName"),
				Messages.getString("TransfersPanel.stopImagePressedName"),
				Messages.getString("TransfersPanel.stopImageDisabledName"),
				Messages.getString("TransfersPanel.stop.toolTip"),
				new StopTransferListener(transfersTable), false);
		stopButton.setLayoutData(getButtonGridData());

		deleteButton = new SigToolbarItem(leftAnchoredToolBar,
				Messages.getString("TransfersPanel.deleteImageName"),
				Messages.getString("TransfersPanel.deleteImagePressedName"),
				Messages.getString("TransfersPanel.deleteImageDisabledName"),
				Messages.getString("TransfersPanel.delete.toolTip"),
				new DeleteTransferListener(transfersTable), false);
		deleteButton.setLayoutData(getButtonGridData());
		
		// The separator uses the same image for all three states and has no listener or tooltip.
		seperator = new SigToolbarItem(leftAnchoredToolBar,
				Messages.getString("MainDialog.separatorImageName"),
				Messages.getString("MainDialog.separatorImageName"),
				Messages.getString("MainDialog.separatorImageName"),
				"",
				null , false);
		seperator.setLayoutData(getButtonGridData());

		folderButton = new SigToolbarItem(leftAnchoredToolBar,
				Messages.getString("MainDialog.downloadFolderImageName"),
				Messages.getString("MainDialog.downloadFolderPressedImageName"),
				Messages.getString("MainDialog.downloadFolderDisabledImageName"),
				Messages.getString("MainDialog.downloadFolder.toolTip"),
				new OpenFolderListener(transfersTable), false);
		folderButton.setLayoutData(getButtonGridData());

		leftAnchoredToolBar.pack();

		rightAnchoredBar = new CommonRightAnchoredToolBar();
		rightAnchoredBar.showToolbar(toolbarContainer);
		
		toolbarContainer.pack();
	}
	
	/**
	 * A new GridData is made on each call because SWT layout data must not be shared between
	 * controls.
	 */
	public GridData getButtonGridData() {
		GridData gridData = new GridData();
		gridData.widthHint = 24;
		gridData.heightHint = 24;
		return gridData;
		
	}

	@Override
	public void refreshButtons() {
		int[] selectedIndeces = transfersTable.getTable().getSelectionIndices();
		boolean singleSelection = transfersTable.getTable().getSelectionCount() == 1;
		boolean multiSelection = transfersTable.getTable().getSelectionCount() > 0;

		// Run and stop act on one transfer only; with two rows selected both stay disabled even if
		// every status matches.
		runButton.setEnabled(singleSelection
				&& checkSelectedItemsMatchStatus(runnableStates, selectedIndeces));

		stopButton.setEnabled(singleSelection
				&& checkSelectedItemsMatchStatus(stoppableStates, selectedIndeces));

		deleteButton.setEnabled(multiSelection);

		folderButton.setEnabled(singleSelection
				&& checkEnableFolderButton(selectedIndeces));
	}

	/**
	 * Returns true only when every selected transfer the service finds has a status in statusList.
	 * A row the service returns null for is skipped and leaves statusMatch unchanged, so an empty
	 * selection, or one where nothing is found, gives false. Example: rows 2 and 5, STOPPED and
	 * FAILURE, against runnableStates give true; if row 5 were ACTIVE the loop returns false
	 * there.
	 */
	protected boolean checkSelectedItemsMatchStatus(UiStatusType[] statusList, int[] selectedIndeces) {		
		boolean statusMatch = false;
		
		for (int selectedIndex : selectedIndeces) {
			Long transferId = transfersTable.getObjects().get(selectedIndex).getId();
			// The status comes from the service's copy of the transfer, looked up by id, not from
			// the row object held by the table.
			Transfer transfer = ServiceFactoryImpl.getInstance().getTransferService().getTransfer(transferId);
			if(transfer != null) {
				// Reset for each found transfer so an earlier match cannot carry over.
				statusMatch = false;
				for (UiStatusType status : statusList) {
					if (transfer.toUiStatusType().equals(status)){
						statusMatch = true;
					}
				}
				if(!statusMatch) {
					return false;
				}
			}
		}		
		return statusMatch;
	}
	
	protected boolean checkEnableFolderButton(int[] selectedIndices) {
		boolean enableFolderButton = false;
		
		if(selectedIndices.length != 1) {
			enableFolderButton = false;
		}else {
			Long transferId = transfersTable.getObjects().get(selectedIndices[0]).getId();
			Transfer transfer = ServiceFactoryImpl.getInstance().getTransferService().getTransfer(transferId);
			
			// The status check must come first: if the service finds no transfer it returns false
			// and && skips transfer.isDownload(), which would otherwise run on null.
			if(checkSelectedItemsMatchStatus(goToFolderStates, selectedIndices) && transfer.isDownload()) {
				enableFolderButton = true;
			}else {
				enableFolderButton = false;					
			}
		}		
		
		return enableFolderButton;
	}

	public void reload() {
		transfersTable.reloadObjectsFromDbBuffered();
		// Buttons are recomputed after the reload so they reflect the reloaded rows and statuses.
		refreshButtons();
	}

	public TransfersTable getTransfersTable() {
		return transfersTable;
	}

	/**
	 * Valid only after init(), which creates rightAnchoredBar.
	 */
	@Override
	public CommonRightAnchoredToolBar getRightToolbar() {
		return rightAnchoredBar.getToolBar();
	}
}
