/*
 * Stops every selected transfer in the transfers table. It copies the selected row objects into a
 * list and asks the main controller to stop each one. It then reloads the table from the database
 * and refreshes the parent's buttons so they match the new states. Finally it returns focus to the
 * table.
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
 * Listener for STOP TRANSFER button click
 */
public class StopTransferListener extends SigMouseListener {
	
	protected TransfersTable transfersTable;
	protected MainController mainController = 
			ServiceFactoryImpl.getInstance().getMainController();
	
	public StopTransferListener(TransfersTable transfersTable) {
		super();
		this.transfersTable = transfersTable;
	}

	@Override
	protected void execute() {
		int[] selectionIndices = transfersTable.getTable().getSelectionIndices();
		// The selected rows are collected before any stop call, so changes to the table during
		// stopping cannot change which transfers are processed.
		List<Transfer> transfersToBeStopped = new ArrayList<Transfer>();

		for (int i = 0; i < selectionIndices.length; i++) {
			int selectionIndex = selectionIndices[i];
			Transfer t = transfersTable.getObjects().get(selectionIndex);
			transfersToBeStopped.add(t);
		}

		// Stops are issued in selection order. An exception from one call leaves the later
		// transfers running and skips the reload and refresh.
		for (Transfer t : transfersToBeStopped) {
			mainController.stopTransfer(t);
		}
		// A single reload after all stops keeps the number of database refreshes at one per click.
		transfersTable.reloadObjectsFromDbBuffered();
		transfersTable.getParentRefreshable().refreshButtons();
		transfersTable.getTable().setFocus();
	}
}
