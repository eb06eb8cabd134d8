package com.talveno.mobilize.jte.update.service;

import org.eclipse.swt.widgets.Shell;

public interface UpdateProcessorService {
	/**
	 * Updates Jamm application automatically without user prompt.
	 */
	void applyUpdateAutomatically();

	/**
	 * Updates Mobilize Jamm client. Prompts user for confirmation before applying update
	 * @param shell SWT shell
	 */
	void applyUpdateWithConfirmation(Shell shell);
}
