/*
 * Opens a folder with the platform's own handler through SWT Program.launch. If the path does not
 * exist or is not a directory, it shows an error dialog on the given shell instead.
 */
package com.talveno.mobilize.jte.tabs.common;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class SigFileSystemPathLauncher {
	public void launchFolderLocation(File folder, Shell shell) {
		// Validate the folder name
		if (!folder.exists() || !folder.isDirectory()) {
			MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			dialog.setText(Messages.getString("MainDialog.folderLocationInvalidDialog.title"));
			dialog.setMessage(Messages.getString("MainDialog.folderLocationInvalidDialog.message"));
			// In test mode the dialog is built but never opened, so tests do not block on a modal
			// box.
			if (!ThickClient.isTestMode()) {
				dialog.open();
			}
		}
		else {
			// Open the folder using a platform-specific call.
			Program.launch(folder.getAbsolutePath());
		}
	}
}
