/*
 * Deletes the selected transfers from the transfers table after the user confirms. execute()
 * gathers the selected transfers that are not yet marked deleted and opens a confirmation dialog.
 * When the dialog closes, the inner callback passes the dialog's response to
 * processDeleteTransferConfirmation. That method asks the main controller to delete the transfers
 * only on SWT.YES, then returns focus to the table. In test mode the dialog is skipped and YES is
 * assumed.
 */
package com.talveno.mobilize.jte.tabs.transfers.listeners;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.dialog.ConfirmationDialog;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.TransferService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.common.listeners.SigMouseListener;
import com.talveno.mobilize.jte.tabs.transfers.TransfersTable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

/**
 * Listener for Delete Transfer button
 */
public class DeleteTransferListener extends SigMouseListener {

	protected TransfersTable transfersTable;	
	/**
	 * Both services come from the factory singleton when the listener is built, so each listener
	 * keeps the instances that existed at that time.
	 */
	protected MainController mainController = 
			ServiceFactoryImpl.getInstance().getMainController();
	protected TransferService transferService = 
			ServiceFactoryImpl.getInstance().getTransferService();
	
	/**
	 * Runs after the confirmation dialog closes and reads the dialog's stored response, so the
	 * same dialog instance must be passed in as the one that was opened.
	 */
	private class ConfirmDeleteTransferCallback implements Runnable{
		private List<Transfer>  transfersToBeDeleted;
		private ConfirmationDialog confirmDeleteMessageBox;

		private ConfirmDeleteTransferCallback(List<Transfer> transfersToBeDeleted, ConfirmationDialog confirmDeleteMessageBox) {
			this.transfersToBeDeleted = transfersToBeDeleted;
			this.confirmDeleteMessageBox = confirmDeleteMessageBox;
		}

		@Override
		public void run() {
			processDeleteTransferConfirmation(transfersToBeDeleted, confirmDeleteMessageBox.getResponse());
		}
	}
	
	public DeleteTransferListener(TransfersTable transfersTable) {
		super();
		this.transfersTable = transfersTable;
	}
	
	@Override
	protected void execute() {
		// Selection indices index into getObjects(), so the table rows and that list must be in
		// the same order.
		int[] selectionIndices = transfersTable.getTable().getSelectionIndices();
        List<Transfer> transfersToBeDeleted = new ArrayList<Transfer>();

        for (int i = 0; i < selectionIndices.length; i++) {

        	int selectionIndex = selectionIndices[i];
			Transfer t = transfersTable.getObjects().get(selectionIndex);
			//Only add transfers which are not already markedDeleted
			if (!t.isMarkedDeleted())
				transfersToBeDeleted.add(t);
        }					

        // If nothing is selected, or every selected transfer is already marked deleted, the list
        // stays empty and no dialog is shown.
        if (transfersToBeDeleted.size()>0){
        	if (ThickClient.isTestMode()){
        		//Bypass user prompt if running tests
        		processDeleteTransferConfirmation(transfersToBeDeleted, SWT.YES);
        	}else{
        		ConfirmationDialog confirmDeleteMessageBox = new ConfirmationDialog(ThickClient.mainDialog.getShell(), 
        				Messages.getString("TransfersPanel.confirmDelete.single.message"),
						Messages.getString("TransfersPanel.confirmDelete.title"));
        		// The plural message is chosen from the number of selected rows. For example, with
        		// three rows selected and two already marked deleted, the plural text is shown for
        		// a single transfer.
        		if (selectionIndices.length>1)
        			confirmDeleteMessageBox.setMessage(Messages.getString("TransfersPanel.confirmDelete.multiple.message"));
        		
        		// The callback captures the list built above, so rows selected after the dialog
        		// opens do not change what gets deleted.
        		confirmDeleteMessageBox.open(new ConfirmDeleteTransferCallback(transfersToBeDeleted, confirmDeleteMessageBox));
        	}
        }
	}	
	
	/**
	 * Any response other than SWT.YES, such as NO or a closed dialog, deletes nothing. Focus goes
	 * back to the table in every case.
	 */
	private void processDeleteTransferConfirmation(List<Transfer> transfersToBeDeleted, int response){
		 if (response== SWT.YES){        	
	        	mainController.deleteTransfers(transfersToBeDeleted);
	        }
		 transfersTable.getTable().setFocus();
	}
}
