/*
 * Shows a modal, resizable dialog where a subscription's destination is either the inbox or a
 * channel picked from a tree. open stores the calling EditSubscriptionDialog and builds the
 * widgets whenever the shell is null, because building reads that dialog's subscription. Both
 * radio buttons share one listener that calls layoutShellBasedOnRadioSelection, which hides or
 * shows the tree, resizes the shell and remembers the size the shell had while the tree was
 * showing. OK validates, passes the chosen channel or the inbox channel back through save, then
 * closes; close disposes the shell and icon, so the next open rebuilds everything.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.dialog.CloseDialogShellAdapter;
import com.talveno.mobilize.jte.dialog.CloseableDialog;
import com.talveno.mobilize.jte.dialog.DialogBase;
import com.talveno.mobilize.jte.model.Channel;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class SelectChannelDialog extends DialogBase implements CloseableDialog {
	private final static int TREE_WIDTH_HINT = 400;
	private final static int TREE_HEIGHT_HINT = 200;
	private final static int MIN_SHELL_WIDTH = 400;
	
	/**
	 * Minimum shell heights for each mode; switching mode sets the matching one as the shell's
	 * minimum size.
	 */
	private final static int MIN_SHELL_HEIGHT_TREE_VISIBLE = 200;
	private final static int MIN_SHELL_HEIGHT_TREE_NOT_VISIBLE = 150;
	
	protected static final Logger logger = Logger.getLogger(SelectChannelDialog.class);

	protected Image icon = null;
	
	protected Button selectMyInboxButton = null;
	protected Button selectChannelButton = null;
	
	protected ChannelTreeComposite channelTreeComposite = null;
	
	protected Composite buttonsContainer = null;
	
	/**
	 * Shell bounds taken when the user leaves channel mode, used to restore the size on returning;
	 * null until the first such switch.
	 */
	protected Rectangle treeVisibleLastShellBounds = null;
	/**
	 * True while the channel tree is shown; only layoutShellBasedOnRadioSelection changes it, and
	 * validate and save branch on it.
	 */
	protected boolean channelSelectionEnabled = false;
	
	protected EditSubscriptionDialog editSubscriptionDialog = null;
	protected Button okButton = null;
	
	public SelectChannelDialog(Shell parent) {
		super(parent, SWT.NONE);
	}

	protected void init() {
		initShell();
		initFormFields();
		initButtons();
		
		// Runs after initButtons because it enables or disables okButton.
		initChannelSelection();
	}
	
	protected void initShell() {
		icon = new Image(Display.getCurrent(), ImageDataInitializer.getTalvenoIcon());
		this.shell = new Shell(getParent(), SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL|SWT.RESIZE);
		this.shell.setImage(icon);
		this.shell.setText(Messages.getString("SelectChannelDialog.shellHeaderText"));
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginTop = 10;
		gridLayout.marginBottom = 10;
		gridLayout.marginLeft = 15;
		gridLayout.marginRight = 15;
		this.shell.setLayout(gridLayout);
		
		this.shell.addShellListener(new CloseDialogShellAdapter(this));
	}
	
	protected void initFormFields() {
		selectMyInboxButton = new Button(shell, SWT.RADIO);
		selectMyInboxButton.setText(Messages.getString("SelectChannelDialog.selectMyInboxRadioText"));
		
		selectChannelButton = new Button(shell, SWT.RADIO);
		selectChannelButton.setText(Messages.getString("SelectChannelDialog.selectChannelRadioText"));
		
		channelTreeComposite = new ChannelTreeComposite(shell);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = TREE_WIDTH_HINT;
		gridData.heightHint = TREE_HEIGHT_HINT;
		channelTreeComposite.setLayoutData(gridData);
		// Needs editSubscriptionDialog, which open assigns before init runs.
		channelTreeComposite.setSubscription(editSubscriptionDialog.getSubscription());
		
		Listener selectionListener = new Listener() {
			public void handleEvent(Event e) {
				// A radio change fires Selection on both the button losing the selection and the
				// one gaining it; only the newly selected button is handled.
				if (((Button)e.widget).getSelection()) {
					// Acts only on a real mode change. Entering channel mode reloads the tree for
					// the subscription's category, and OK is enabled only when updateChannels
					// returns true; entering inbox mode always enables OK.
					if (selectChannelButton.getSelection() && !channelSelectionEnabled) {
						okButton.setEnabled(channelTreeComposite.updateChannels(
								editSubscriptionDialog.getSubscription().getCategoryId()));
					} else if (selectMyInboxButton.getSelection() && channelSelectionEnabled) {
						okButton.setEnabled(true);
					}
					
					layoutShellBasedOnRadioSelection(false);
				}
			}
		};
		
		selectMyInboxButton.addListener(SWT.Selection, selectionListener);
		selectChannelButton.addListener(SWT.Selection, selectionListener);
	}
	
	protected void initChannelSelection() {
		// A category id of zero selects the inbox radio; any other value selects the channel
		// radio.
		boolean selectChannel = editSubscriptionDialog.getSubscription().getCategoryId() != 0;
		selectMyInboxButton.setSelection(!selectChannel);
		selectChannelButton.setSelection(selectChannel);
		
		if (selectChannel) {
			okButton.setEnabled(channelTreeComposite.updateChannels(editSubscriptionDialog.getSubscription().getCategoryId()));
		} else {
			okButton.setEnabled(true);
		}
		
		// Passing true forces the layout even though channelSelectionEnabled starts false, and
		// skips recording bounds for a shell not yet shown.
		layoutShellBasedOnRadioSelection(true);
	}

	public boolean validate() {
		// The inbox needs no validation; for channels, something must be selected.
		if (channelSelectionEnabled) {
			channelTreeComposite.validate();
			return channelTreeComposite.isValid();
		}
		return true;
	}
	
	protected void initButtons() {
		buttonsContainer = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, GridData.END, true, false);
		gridData.verticalIndent = 10;
		buttonsContainer.setLayoutData(gridData);
		FormLayout formLayout = new FormLayout();
		buttonsContainer.setLayout(formLayout);
		
		okButton = new Button(buttonsContainer, SWT.PUSH);
		okButton.setText(Messages.getString("ThickClient.ok"));
		okButton.addSelectionListener(new OkButtonListener(this));
		// The buttons sit at the bottom of the dialog, with Cancel pinned to the right edge and OK
		// 5 pixels to its left, each 75 pixels wide.
		okButton.setFocus();
		
		Button cancelButton = new Button(buttonsContainer, SWT.PUSH);
		cancelButton.setText(Messages.getString("ThickClient.cancel"));
		cancelButton.addSelectionListener(new CancelButtonListener(this));
		
		FormData formData = new FormData();
		formData.right = new FormAttachment(cancelButton, -5, SWT.LEFT);
		formData.bottom = new FormAttachment(100, 0);
		formData.width = 75;
		okButton.setLayoutData(formData);
		
		formData = new FormData();
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		formData.width = 75;
		cancelButton.setLayoutData(formData);
		
		buttonsContainer.pack();
	}
	
	/**
	 * The shell is null on the first open and after each close, so the widgets are rebuilt then;
	 * pack and centering run on every open.
	 */
	public void open(EditSubscriptionDialog editSubscriptionDialog) {	
		this.editSubscriptionDialog = editSubscriptionDialog;
		
		if (this.shell == null) {
			init();
		}
		
		this.shell.pack();
		centerDialog();
		
		this.shell.open();
		this.shell.forceActive();	
	}
	
	public void close() {
		if (this.shell != null && !this.shell.isDisposed()) {
			this.shell.dispose();
			// Clearing the field is what makes the next open call init again, which also recreates
			// the icon disposed below.
			this.shell = null;		
		}

		disposeImages();
	}

	public void save() {
		if (channelSelectionEnabled) {
			editSubscriptionDialog.selectChannel(channelTreeComposite.getSelectedChannel());
		} else {
			editSubscriptionDialog.selectChannel(Channel.getInboxAsChannel());
		}
	}
	
	protected void disposeImages() {
		if (icon != null && !icon.isDisposed()) {
			icon.dispose();
			icon = null;
		}
	}
	
	//--------------------------------------------------------------------
	// Listeners
	//--------------------------------------------------------------------
	protected class OkButtonListener extends SelectionAdapter {
		protected SelectChannelDialog selectChannelDialog;
		
		public OkButtonListener(SelectChannelDialog selectChannelOrUserDialog) {
			selectChannelDialog = selectChannelOrUserDialog;
		}
		
		public void widgetSelected(SelectionEvent e) {
			// When validation fails the dialog stays open.
			if (selectChannelDialog.validate()) {
				selectChannelDialog.save();
				selectChannelDialog.close();
			}
		}
	}
	
	protected class CancelButtonListener extends SelectionAdapter {
		protected SelectChannelDialog selectChannelOrUserDialog;
		
		public CancelButtonListener(SelectChannelDialog selectChannelOrUserDialog) {
			this.selectChannelOrUserDialog = selectChannelOrUserDialog;
		}
		
		public void widgetSelected(SelectionEvent e) {
			selectChannelOrUserDialog.close();
		}
	}
	
	/*
	 * This method will layout the shell so that channel tree visibility matches the selected option.  It will 
	 * save off the size of the shell so when they have selected to show channels, the shell will grow back to 
	 * that size.
	 */
	protected void layoutShellBasedOnRadioSelection(boolean initializationCall) {	
		// Each branch runs only on entry into its mode, or on the initialization call. Restore
		// example: bounds saved at 500x400 and an inbox shell at 400x150 give 500x400; if the user
		// widened the inbox shell to 600x150, the result is 600x400.
		if (selectMyInboxButton.getSelection() && (initializationCall || channelSelectionEnabled)) {
			channelSelectionEnabled = false;
			
			if (!initializationCall) {
				// Bounds are recorded only on a user switch, because at initialization the shell
				// has not been shown.
				treeVisibleLastShellBounds = shell.getBounds();
			}
			
			((GridData)channelTreeComposite.getLayoutData()).exclude = true;
			// With exclude set just above, the hidden tree takes no grid space, and the buttons
			// container grabs the spare height so it stays at the bottom.
			channelTreeComposite.setVisible(false);
			channelTreeComposite.hideValidationErrorMarker();
			((GridData)buttonsContainer.getLayoutData()).grabExcessVerticalSpace = true;
			
			shell.setMinimumSize(MIN_SHELL_WIDTH, MIN_SHELL_HEIGHT_TREE_NOT_VISIBLE);
			shell.setSize(MIN_SHELL_WIDTH, MIN_SHELL_HEIGHT_TREE_NOT_VISIBLE);
		} else if (selectChannelButton.getSelection() && (initializationCall || !channelSelectionEnabled)) {
			channelSelectionEnabled = true;

			((GridData)channelTreeComposite.getLayoutData()).exclude = false;
			channelTreeComposite.setVisible(true);
			((GridData)buttonsContainer.getLayoutData()).grabExcessVerticalSpace = false;
			
			if (treeVisibleLastShellBounds != null) {
				Rectangle myInboxShellBounds = shell.getBounds();
				int width = treeVisibleLastShellBounds.width;
				if (myInboxShellBounds.width > MIN_SHELL_WIDTH) {
					width = myInboxShellBounds.width;
				}
				int height = treeVisibleLastShellBounds.height;
				if (myInboxShellBounds.height > MIN_SHELL_HEIGHT_TREE_NOT_VISIBLE) {
					height = myInboxShellBounds.height;
				}
				
				shell.setMinimumSize(MIN_SHELL_WIDTH, MIN_SHELL_HEIGHT_TREE_VISIBLE);
				shell.setSize(width, height);
			} else {
				shell.setMinimumSize(MIN_SHELL_WIDTH, MIN_SHELL_HEIGHT_TREE_VISIBLE);
				// With no saved bounds, the width is kept and the height comes from the shell's
				// preferred size.
				shell.setSize(shell.getSize().x, shell.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
			}
			
			channelTreeComposite.forceFocus();
		}
		
		// Passing false re-lays out the children without clearing their cached sizes.
		shell.layout(false);
	}
}
