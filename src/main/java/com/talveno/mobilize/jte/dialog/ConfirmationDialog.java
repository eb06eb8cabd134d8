package com.talveno.mobilize.jte.dialog;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.dialog.listeners.CloseButtonShellAdapter;
import com.talveno.mobilize.jte.dialog.listeners.NoButtonListener;
import com.talveno.mobilize.jte.dialog.listeners.OkButtonListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsTable;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This class represents a basic confirmation dialog used for yes/no questions.
 */
public class ConfirmationDialog extends DialogBase {

	// Dialog's display message
	protected String  message             = null;

	// Display window decoration's text
	protected String  header              = null;

	// Yes button
	protected Button  okButton            = null;

	// No button
	protected Button  noButton            = null;

	/**
	 * Response value while the dialog is still open. A button or close handler replaces it through
	 * setResponse.
	 */
	public static int RUNNING_STATE       = -1;

	// User's response
	protected int response = RUNNING_STATE;

	// Reference to Subscription Table
	protected SubscriptionsTable subscriptionTable;
	
	// Callback Runnable
	protected Runnable callback = null;
	
	// Custom styling for the message text
	protected StyleRange[] messageStyles = null;
	
	// Image for Dialog
	protected Image dialogImage = null;
	/**
	 * Default dialog image is the 32-pixel warning icon. Call setImageData before open to change
	 * it.
	 */
	protected ImageData imageData = ImageDataInitializer.getWarningIcon32();
	protected boolean useSystemErrorImage = false;
	
	/**
	 * Creates a ConfirmationDialog for the given shell, message and header.
	 * 
	 * @param shell SWT Shell object from parent dialog
	 * @param message Main message to display to user
	 * @param header Dialog title to display to user
	 */
	public ConfirmationDialog(Shell shell, String message, String header) {
		this(shell, message, header, null /*Don't style the text*/);
	}
	
	/**
	 * Creates a ConfirmationDialog for the given shell, message, header and custom message styling.
	 * 
	 * @param shell SWT Shell object from parent dialog
	 * @param message Main message to display to user
	 * @param header Dialog title to display to user
	 * @param messageStyles The custom styles to be used for the message text
	 */
	public ConfirmationDialog(Shell shell, String message, String header, StyleRange[] messageStyles) {
		super(shell, SWT.NONE);
		this.message = message;
		this.header = header;
		this.messageStyles = messageStyles;
	}

	/**
	 * Opens the dialog without blocking. The callback is run when the dialog is closed.
	 * 
	 * @param theCallback Runnable to run on close, may be null
	 */
	public void open(Runnable theCallback) {
		// Builds a shell only when none exists. A second call while the dialog is showing is
		// ignored, and so is its callback.
		if (shell == null) {
			callback = theCallback;
			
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
			shell.pack();
			centerDialog();
		
			shell.open();
			shell.forceActive();
		}
		
	}
	
	/**
	 * Opens the dialog and blocks until it is closed or the client stops running.
	 */
	public void open() {
		open(null);

		// Nested event loop that runs until close() clears shell or the client stops running.
		// sleep() waits when no events are pending instead of spinning.
		while (ThickClient.isRunning && shell != null) {
			if (!Display.getDefault().readAndDispatch()) {
				Display.getDefault().sleep();
			}
		}

		// The loop also ends when the client stops, in which case shutdown finishes here.
		if (!ThickClient.isRunning) {
			ThickClient.terminate();
		}
	}
	
	/**
	 * Closes the dialog and executes the Runnable passed to the dialog.
	 * 
	 * @param response The user response to the dialog.
	 */
	public void closeAndExecuteCallback(int response) {
		// The response is stored before close() runs the callback, so the callback sees it through
		// getResponse.
		setResponse(response);
		close();

	}

	/**
	 * Closes the dialog.
	 */
	public void close() {
		// The disposed check lets close() run after the shell has already been disposed, for
		// example together with its parent.
		if (shell != null && !shell.isDisposed()) {
			shell.dispose();
		}
		
		// The callback is cleared after it runs, so it runs at most once even when close() is
		// called again.
		if (callback != null) {
			callback.run();
			
			callback = null;
		}
		
		// close() may be called more than once, e.g. by a button listener and
		// again by the shell's close handling, so the shell reference is cleared.
		shell = null;
	}

	/**
	 * Initializes text for the dialog.
	 */
	public void initText() {
		// Dialog.setText only stores a string. The shell's title comes from header in open.
		setText(message);

		Label imageLabel = new Label(shell, SWT.LEFT);

		// System images belong to the Display and must not be disposed, so only an image created
		// here gets a dispose listener.
		if (useSystemErrorImage) {
			dialogImage = Display.getDefault().getSystemImage(SWT.ICON_ERROR);
		}
		
		// Falls back to imageData when no system error image is requested or none is available.
		if (!useSystemErrorImage || dialogImage == null) {
			dialogImage = new Image(Display.getCurrent(), imageData);
		
			imageLabel.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					dialogImage.dispose();
				}
			});
		}

		imageLabel.setImage(dialogImage);

		GridData gridData = new GridData();
		gridData.minimumWidth = 15;
		imageLabel.setLayoutData(gridData);

		StyledText message = new StyledText(shell, SWT.WRAP | SWT.READ_ONLY);
		message.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		// Disabled so the message text takes no focus or input.
		message.setEnabled(false);
		message.setText(this.message);
		if (messageStyles != null) {
			
			// Each style range must lie within the message text, or StyledText rejects it with an
			// exception.
			message.setStyleRanges(messageStyles);
		}

		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalIndent = 15;
		message.setLayoutData(gridData);
	}
	
	/**
	 * Initializes the dialog's buttons.
	 */
	public void initButtons() {	
		// The shell is a two-column grid: image and message share the first row, and this
		// container spans both columns below them.
		Composite buttonsContainer = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.verticalIndent = 5;
		buttonsContainer.setLayoutData(gridData);
		
		FormLayout formLayout = new FormLayout();
		buttonsContainer.setLayout(formLayout);
				
		okButton = new Button(buttonsContainer, SWT.PUSH);
		okButton.setText(Messages.getString("ConfirmationDialog.button.label.yes")); //$NON-NLS-1$
		FormData formData = new FormData();
		formData.right = new FormAttachment(50, -5);
		formData.bottom = new FormAttachment(100, 0);
		formData.width = 75;
		okButton.setLayoutData(formData);
		
		noButton = new Button(buttonsContainer, SWT.PUSH);
		noButton.setText(Messages.getString("ConfirmationDialog.button.label.no")); //$NON-NLS-1$
		formData = new FormData();
		formData.left = new FormAttachment(50, 5);
		formData.bottom = new FormAttachment(100, 0);
		formData.width = 75;
		noButton.setLayoutData(formData);

		noButton.addListener(SWT.Selection, new NoButtonListener( this));
		okButton.addListener(SWT.Selection, new OkButtonListener( this));
		
		shell.addShellListener(new CloseButtonShellAdapter( this));
				
		buttonsContainer.pack();
	}

	/**
	 * Gets the user's response to the dialog.
	 * 
	 * @return The user's response, or RUNNING_STATE while the dialog is open
	 */
	public int getResponse() {
		return response;	
	}
	
	/**
	 * Sets the user's response to the dialog.
	 * 
	 * @param response The user's response
	 */
	public void setResponse(int response) {
		this.response = response;
	}
	
	/**
	 * Gets the message for the dialog.
	 * 
	 * @return The dialog's main message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Sets the message for the dialog.
	 * 
	 * @param message The dialog's main message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public ImageData getImageData() {
		return imageData;
	}

	public void setImageData(ImageData imageData) {
		this.imageData = imageData;
	}

	public boolean getUseSystemErrorImage() {
		return useSystemErrorImage;
	}

	public void setUseSystemErrorImage(boolean useSystemErrorImage) {
		this.useSystemErrorImage = useSystemErrorImage;
	}
	
	
}
