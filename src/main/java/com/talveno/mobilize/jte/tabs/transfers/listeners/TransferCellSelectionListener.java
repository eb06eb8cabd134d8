/*
 * Handles a table event by scanning the transfers table from the first visible row downward. For
 * each row it checks whether any column's image bounds intersect the table's client area, and it
 * returns at the first row where none do. The scan only reads table state; it neither changes
 * anything nor reports what it found.
 */
package com.talveno.mobilize.jte.tabs.transfers.listeners;

import com.talveno.mobilize.jte.tabs.transfers.TransfersTable;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;

public class TransferCellSelectionListener implements Listener {

	protected TransfersTable transfersTable;

	public TransferCellSelectionListener(TransfersTable transferTable){
		this.transfersTable = transferTable;
	}

	public void handleEvent(Event event) {

		Rectangle clientArea = transfersTable.getTable().getClientArea();
		int topIndex = transfersTable.getTable().getTopIndex();
        
		// walk the rows from the top until one has no image inside the visible area
		while  ( topIndex < transfersTable.getTable().getItemCount() ) {
			boolean      visible = false;
			TableItem item = transfersTable.getTable().getItem( topIndex );
			
			for  ( int i = 0; i < transfersTable.getTable().getColumnCount();  i++ ) {
			    
				Rectangle r = item.getImageBounds( i );				
				// Once one column image is found inside the client area, the remaining columns are
				// still iterated, but visible cannot go back to false.
				if  ( ! visible && r.intersects( clientArea ) ) {
					visible = true;
				}
			}
			if  ( ! visible ) {
				return;
			}
			topIndex++;
		}
	}

}
