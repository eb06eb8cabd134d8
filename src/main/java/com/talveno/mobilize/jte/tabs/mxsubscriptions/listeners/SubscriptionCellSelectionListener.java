package com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsTable;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;

/**
 * On a click, looks for the cell image under the pointer. A hit in column 2 opens that folder or
 * reports it as invalid.
 */
public class SubscriptionCellSelectionListener implements Listener {

	protected SubscriptionsTable subscriptionsTable;
	
	public SubscriptionCellSelectionListener(SubscriptionsTable subscriptionsTable) {
		this.subscriptionsTable = subscriptionsTable;
	}

	@Override
	/**
	 * Opens the Download Folder for a channel subscription.
	 */
	public void handleEvent(Event event) {
		Rectangle clientArea = subscriptionsTable.getTable().getClientArea();
		Point pt = new Point(event.x, event.y);

		// The scan starts at the first visible row and stops at the first row with no cell in the
		// client area, so rows further down are never tested.
		int index = subscriptionsTable.getTable().getTopIndex();
		boolean visible = false;

		while (index < subscriptionsTable.getTable().getItemCount()) {
			visible = false;
			final TableItem item = subscriptionsTable.getTable().getItem(index);
			for (int i = 0; i < subscriptionsTable.getTable().getColumnCount(); i++) {
				Rectangle rect = item.getImageBounds(i);
				// Only image bounds count, so clicking a cell's text does nothing.
				if (rect.contains(pt)) {
					// Check if the Destination Folder (index 2) column was selected.
					if(i == 2) {
						// Check if the file exists and it is a directory. 
						File file = new File(item.getText(2));
						// The path must exist and be a directory. Otherwise an error box is shown
						// instead of launching.
						if (file.exists() && file.isDirectory()) {
							// Launch the folder location.
							Program.launch(item.getText(2));
						} else {
							// Prompt the user with a message indicating an invalid download folder location.
							MessageBox dialog = new MessageBox(subscriptionsTable.getTable().getShell(), SWT.ICON_ERROR | SWT.OK);
							dialog.setText(Messages.getString("MainDialog.folderLocationInvalidDialog.title"));
							dialog.setMessage(Messages.getString("MainDialog.folderLocationInvalidDialog.message"));
							dialog.open();
						}
					}
				}
				if (!visible && rect.intersects(clientArea)) {
					visible = true;
				}
			}
			if (!visible)
				return;
			index++;
		}
	}
}
