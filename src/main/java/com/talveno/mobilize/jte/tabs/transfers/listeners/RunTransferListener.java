/*
 * Starts every selected transfer in the transfers table. It copies the selected row objects into a
 * list and asks the main controller to start each one. It then reloads the table from the database
 * and refreshes the parent's buttons, so that their enabled state matches the new transfer states.
 * Finally it gives focus back to the table.
 */
package com.talveno.mobilize.jte.tabs.transfers.listeners;

import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.common.listeners.SigMouseListener;
import com.talveno.mobilize.jte.tabs.transfers.TransfersTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for START TRANSFER button click
 */
public class RunTransferListener extends SigMouseListener {
	
	protected TransfersTable transfersTable;
	protected MainController mainController = 
			ServiceFactoryImpl.getInstance().getMainController();
	
	public RunTransferListener(TransfersTable transfersTable) {
		super();
		this.transfersTable = transfersTable;
	}

	@Override
	protected void execute() {
		int[] selectionIndices = transfersTable.getTable().getSelectionIndices();
		// The selection is copied first, so that starting transfers cannot change which rows are
		// read while the indices are walked.
		List<Transfer> transfersToBeStarted = new ArrayList<Transfer>();

		for (int i = 0; i < selectionIndices.length; i++) {
			int selectionIndex = selectionIndices[i];
			Transfer t = transfersTable.getObjects().get(selectionIndex);
			transfersToBeStarted.add(t);
		}

		// Transfers start one at a time in selection order. If one call throws, the later
		// transfers are not started and the table is not reloaded.
		for (Transfer t : transfersToBeStarted) {
			mainController.startTransfer(t);
		}
		// Reloading happens once, after all start calls, not once per transfer.
		transfersTable.reloadObjectsFromDbBuffered();
		// Buttons depend on transfer state, so they are refreshed after the reload call.
		transfersTable.getParentRefreshable().refreshButtons();
		transfersTable.getTable().setFocus();
	}
}
