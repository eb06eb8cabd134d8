/*
 * Button selection handler for confirming the preferences dialog: it validates the dialog, and
 * only on success does it save and then close.
 */
package com.talveno.mobilize.jte.preferences.listeners;

import com.talveno.mobilize.jte.preferences.PreferencesDialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class PreferencesOkListener extends SelectionAdapter {
	protected PreferencesDialog preferencesDialog;
	
	public PreferencesOkListener(PreferencesDialog preferencesDialog){
		this.preferencesDialog = preferencesDialog;
	}

    public void widgetSelected(SelectionEvent e) {
    	// When validate fails, the dialog stays open with its edits and nothing is saved. On
    	// success, save runs before close.
    	if ( preferencesDialog.validate() ) {
	    	preferencesDialog.save();
	    	preferencesDialog.close();
    	}
    }
}
