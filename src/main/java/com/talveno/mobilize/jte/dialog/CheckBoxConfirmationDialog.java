/*
 * A yes/no confirmation dialog with a check box between the message and the buttons, whose state
 * the caller reads through getChecked. open builds the shell the same way the parent class does.
 * initText supplies the icon and message row, and this class's initButtons adds a check box row
 * and a button row that each span both grid columns. The checked field follows the box by toggling
 * on each selection.
 */
package com.talveno.mobilize.jte.dialog;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.dialog.listeners.CloseButtonShellAdapter;
import com.talveno.mobilize.jte.dialog.listeners.NoButtonListener;
import com.talveno.mobilize.jte.dialog.listeners.OkButtonListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class CheckBoxConfirmationDialog extends ConfirmationDialog {

	protected String       checkBoxText;
	protected Button       checkBox;

	protected boolean      checked;

	public CheckBoxConfirmationDialog(Shell shell, String message, String header, String checkBoxText) {
		super(shell, message, header, null); // NULL == Don't style the text
		this.checkBoxText = checkBoxText;
		
		this.checked = false;
	}

	@Override
	public void open(Runnable callback) {
		// Calling open while the dialog is showing does nothing, so a second callback is ignored.
		if (shell == null) {
			this.callback = callback;
			// Reset so that getResponse reports the running state until a button sets a new
			// response.
			response = RUNNING_STATE;	
		
			shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | 1);
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.marginTop = 5;
			gridLayout.marginBottom = 5;
			gridLayout.marginLeft = 10;
			gridLayout.marginRight = 10;
			shell.setLayout(gridLayout);
			shell.setText(header);
			initText();	
			initButtons();
			// Packed before centerDialog, which positions the shell from its size.
			shell.pack();
			centerDialog();
		
			shell.open();
			shell.forceActive();
		}
	}
	
	public void initButtons() {
		Composite checkBoxContainer = new Composite(shell, SWT.NONE);
		GridData checkBoxGridData = new GridData(GridData.FILL_BOTH);
		checkBoxGridData.horizontalSpan = 2;
		checkBoxGridData.verticalSpan = 1;
		checkBoxGridData.verticalIndent = 5;
		checkBoxContainer.setLayoutData(checkBoxGridData);
		
		Composite buttonsContainer = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.verticalSpan = 1;
		gridData.verticalIndent = 5;
		buttonsContainer.setLayoutData(gridData);
		
		FormLayout formLayout = new FormLayout();
		buttonsContainer.setLayout(formLayout);
		checkBoxContainer.setLayout(formLayout);
		
		FormData formData = new FormData();
		checkBox = new Button(checkBoxContainer, SWT.CHECK);
		checkBox.setText(checkBoxText);
		// A new check box starts unchecked, so the field is reset to match it each time the dialog
		// is built.
		checked = false;
		formData.left = new FormAttachment(15,5);
		
		checkBox.setLayoutData(formData);

		okButton = new Button(buttonsContainer, SWT.PUSH);
		okButton.setText(Messages.getString("ConfirmationDialog.button.label.yes")); //$NON-NLS-1$
		formData = new FormData();			
		// Yes and No sit on either side of the container's middle with a 10-pixel gap: in a
		// 300-pixel container Yes spans 70 to 145 and No spans 155 to 230.
		formData.right = new FormAttachment(50, -5);
		formData.bottom = new FormAttachment(100, 0);
		formData.width  = 75;
		okButton.setLayoutData(formData);
	
		noButton = new Button(buttonsContainer, SWT.PUSH);
		noButton.setText(Messages.getString("ConfirmationDialog.button.label.no")); //$NON-NLS-1$
		formData = new FormData();
		formData.left = new FormAttachment(50, 5);
		formData.bottom = new FormAttachment(100, 0);
		formData.width = 75;
		noButton.setLayoutData(formData);

		noButton.addListener(SWT.Selection, new NoButtonListener(this));
		okButton.addListener(SWT.Selection, new OkButtonListener(this));
		
		checkBox.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// Flips the field instead of reading the widget, so it stays in step only if each
				// click sends one Selection event.
				checked = !checked;	
			}			
		});

		shell.addShellListener(new CloseButtonShellAdapter( this));
		
		checkBoxContainer.pack();
		buttonsContainer.pack();
	}

	/**
	 * Still valid after the dialog closes, since it reads the field and not the disposed widget.
	 */
	public boolean getChecked() {
		return checked;		
	}

}
