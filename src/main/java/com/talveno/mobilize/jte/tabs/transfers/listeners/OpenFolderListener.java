/*
 * Opens the file-system folder of the single selected transfer. It reads the row's id, loads a
 * fresh Transfer for that id from the transfer service, and passes its download path to
 * SigFileSystemPathLauncher together with the table's shell.
 */
package com.talveno.mobilize.jte.tabs.transfers.listeners;

import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.common.SigFileSystemPathLauncher;
import com.talveno.mobilize.jte.tabs.common.listeners.SigMouseListener;
import com.talveno.mobilize.jte.tabs.transfers.TransfersTable;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

/**
 * Listener for Open Folder button
 */
public class OpenFolderListener extends SigMouseListener {
	
	protected TransfersTable transfersTable;
	
	public OpenFolderListener(TransfersTable transfersTable) {
		super();
		this.transfersTable = transfersTable;
	}

	@Override
	public void execute() {
		// Only the first selected row is used. SWT returns -1 when nothing is selected, so a
		// selection must exist before this runs.
		int selectionIndex = transfersTable.getTable().getSelectionIndex();
		Long transferId = transfersTable.getObjects().get(selectionIndex).getId(); 
		// The transfer is loaded again by id, so the download path comes from the service and not
		// from the table's cached object.
		Transfer transfer = ServiceFactoryImpl.getInstance().getTransferService().getTransfer(transferId);
		// A null download path becomes an empty string so that a File can still be built and
		// handed to the launcher.
		String downloadPath = (transfer.getDownloadPath() != null) ? transfer.getDownloadPath() : "";
		File file = new File(downloadPath);
		Shell shell = transfersTable.getTable().getShell();
		SigFileSystemPathLauncher launcher = new SigFileSystemPathLauncher();
		launcher.launchFolderLocation(file, shell);
	}
}
