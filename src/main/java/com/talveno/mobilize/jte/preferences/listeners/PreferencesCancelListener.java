/*
 * Button selection handler that closes the preferences dialog without validating or saving any of
 * its fields.
 */
package com.talveno.mobilize.jte.preferences.listeners;

import com.talveno.mobilize.jte.preferences.PreferencesDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class PreferencesCancelListener extends SelectionAdapter {
	protected PreferencesDialog preferencesDialog;
	
	public PreferencesCancelListener(PreferencesDialog preferencesDialog){
		this.preferencesDialog = preferencesDialog;
	}

    public void widgetSelected(SelectionEvent e) {
    	// Only close is called, so edits made in the dialog are not stored on this path.
    	preferencesDialog.close();
    }
}
