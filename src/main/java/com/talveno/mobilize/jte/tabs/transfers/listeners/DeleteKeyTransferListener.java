/*
 * Makes the Delete and Backspace keys on the transfers table start the same delete flow as the
 * delete button, by calling the inherited execute() when one of those keys is released. Key
 * presses are ignored.
 */
package com.talveno.mobilize.jte.tabs.transfers.listeners;

import com.talveno.mobilize.jte.tabs.transfers.TransfersTable;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Listener for the Delete and Backspace keys on the transfers table
 */
public class DeleteKeyTransferListener extends DeleteTransferListener implements KeyListener {

    public DeleteKeyTransferListener(TransfersTable t) {
        super(t);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Empty
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // 127 and 8 are the values of SWT's DEL and BS key constants. Acting on release means
        // holding a key down starts the flow once, not once per auto-repeat press.
        if ((e.keyCode == 127) || (e.keyCode == 8)) execute();
    }

}
