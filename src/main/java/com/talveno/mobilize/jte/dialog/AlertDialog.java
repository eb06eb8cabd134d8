package com.talveno.mobilize.jte.dialog;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.dialog.listeners.CloseButtonShellAdapter;
import com.talveno.mobilize.jte.dialog.listeners.OkButtonListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * This class represents an alert dialog for the JTE client, which shows 
 * a message with a single OK button.
 */
public class AlertDialog extends ConfirmationDialog {
	
	/**
	 * Creates an alert dialog with the given message and header.
	 * 
	 * @param shell SWT Shell object from parent dialog
	 * @param message Message to display in alert
	 * @param header Header to display
	 */
	public AlertDialog(Shell shell, String message, String header) {
		super(shell, message, header);
	}
	
	/**
	 * Creates an alert dialog with the given message, header and style ranges.
	 *
	 * @param shell SWT Shell object from parent dialog
	 * @param message Message to display in alert
	 * @param header Header to display
	 * @param messageStyles Array of styles for message display
	 */
	public AlertDialog(Shell shell, String message, String header, StyleRange[] messageStyles) {
		super(shell, message, header, messageStyles);
	}
	
	/* (non-Javadoc)
	 * @see com.talveno.mobilize.jte.dialog.ConfirmationDialog#initButtons()
	 */
	@Override
	public void initButtons() {	
		// Replaces the inherited yes/no pair with a single OK button in a container spanning both
		// columns of the shell's grid.
		Composite buttonsContainer = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.verticalIndent = 5;
		buttonsContainer.setLayoutData(gridData);
		
		FormLayout formLayout = new FormLayout();
		buttonsContainer.setLayout(formLayout);
						
		okButton = new Button(buttonsContainer, SWT.PUSH);
		okButton.setText(Messages.getString("AlertDialog.button.label.ok")); //$NON-NLS-1$
		FormData formData = new FormData();
		// Pins the button's right and bottom edges to the container's far edges, so it sits in the
		// bottom-right corner with a fixed width of 75 pixels.
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		formData.width = 75;
		okButton.setLayoutData(formData);
		okButton.addListener(SWT.Selection, new OkButtonListener(this));
				
		// The title-bar close goes through the same CloseButtonShellAdapter as the base dialog.
		shell.addShellListener(new CloseButtonShellAdapter( this));
		buttonsContainer.pack();
	}
}
