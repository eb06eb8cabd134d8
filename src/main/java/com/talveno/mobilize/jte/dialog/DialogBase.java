package com.talveno.mobilize.jte.dialog;

import com.talveno.mobilize.jte.ThickClient;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for dialogs that own a shell. Subclasses must create and size the shell before calling
 * centerDialog.
 */
public abstract class DialogBase extends Dialog {
	
	//	The SWT dialog shell object
	protected Shell shell                          = null;
	
	//	The parent's shell object
	protected Shell parentShell = null;
	
	/**
	 * Creates a dialog for the given parent and style.
	 * 
	 * @param parent The shell object of the parent dialog
	 * @param style The style for the dialog
	 */
	public DialogBase(Shell parent, int style) {
		super(parent, style);
		parentShell = parent;
	}

	//	Dictates which dialog to center this dialog over
	protected boolean centerOverParentShell        = false;

	/**
	 * Centers the dialog over the center-over shell, or over the parent's monitor
	 * if that shell is not visible, keeping it within the monitor's bounds.
	 */
	public void centerDialog() {
		// Location is computed from the current size, so the shell must be packed or sized first.
		Point  shellSize     = shell.getSize();
		Point  shellLocation = new Point(0,0);

		// Clamps to the parent's monitor even when centering over the main client window.
		Monitor primaryMonitor = getParent().getMonitor();
		Rectangle monitorBounds = primaryMonitor.getBounds();
		
		if (getCenterOverShell().isVisible()) {
			Rectangle mainDialogBounds = getCenterOverShell().getBounds();
			// Place the dialog at the middle of the main dialog
			shellLocation.x = mainDialogBounds.x + (mainDialogBounds.width  - shellSize.x) / 2;
			shellLocation.y = mainDialogBounds.y + (mainDialogBounds.height - shellSize.y) / 2;
		} else {		
			// Place the dialog at the middle of the screen
			shellLocation.x = monitorBounds.x + (monitorBounds.width  - shellSize.x) / 2;
			shellLocation.y = monitorBounds.y + (monitorBounds.height - shellSize.y) / 2;			
		}
		
		// Make sure the dialog is within the bounds of the parent's monitor.
		if (shellLocation.x < monitorBounds.x) {
			shellLocation.x = monitorBounds.x;
		}
		if (shellLocation.y < monitorBounds.y) {
			shellLocation.y = monitorBounds.y;
		}
		if ((shellLocation.x + shellSize.x) > (monitorBounds.x + monitorBounds.width)) {
			shellLocation.x = monitorBounds.x + monitorBounds.width - shellSize.x;
		}
		if ((shellLocation.y + shellSize.y) > (monitorBounds.y + monitorBounds.height)) {
			shellLocation.y = monitorBounds.y + monitorBounds.height - shellSize.y;
		}
		shell.setLocation(shellLocation);
	}

	/**
	 * Gets the Shell object to center the dialog over.
	 * 
	 * @return Parent Shell object or the main dialog's Shell
	 */
	protected Shell getCenterOverShell() {
		Shell centerOverShell = null;
		if (centerOverParentShell) {
			centerOverShell = parentShell;
		} else {
			// By default dialogs center over the main client window rather than their parent.
			centerOverShell = ThickClient.mainDialog.getShell();
		}
		
		return centerOverShell;
	}
	
	/**
	 * Center dialog horizontally over the center-over shell. Vertical location unchanged.
	 */
	public void centerDialogHorizontal() {
		Point  shellSize          = shell.getSize();
		Point  shellInitLocation  = shell.getLocation();
		Point  shellLocation      = new Point(0,0);
		
		if (getCenterOverShell().isVisible()) {
			Rectangle mainDialogBounds = getCenterOverShell().getBounds();
			// Place the dialog at the middle of the main dialog
			shellLocation.x = mainDialogBounds.x + (mainDialogBounds.width  - shellSize.x) / 2;
			shellLocation.y = shellInitLocation.y;
			
		}else {
			// Unlike centerDialog, this variant uses the primary monitor and does not clamp the
			// dialog to its bounds.
			Monitor primaryMonitor = shell.getDisplay().getPrimaryMonitor();
			Rectangle monitorBounds = primaryMonitor.getBounds();
			
			// Place the dialog at the middle of the screen
			shellLocation.x = monitorBounds.x + (monitorBounds.width  - shellSize.x) / 2;
			shellLocation.y = shellInitLocation.y;
		}
		
		shell.setLocation(shellLocation);
	}
	
	/**
	 * Gets the shell object for the dialog.
	 * 
	 * @return Dialog's shell object
	 */
	public Shell getShell() {
		return shell;
	}
	
	/**
	 * Gets whether this dialog is centered over its parent's shell or not.  
	 * 
	 * @return true if centered over parent's shell
	 */
	public boolean getCenterOverParentShell() {
		return centerOverParentShell;
	}

	/**
	 * Sets whether this dialog is centered over its parent's shell or not.  
	 * 
	 * @param centerOverParentShell true to center over the parent's shell
	 */
	public void setCenterOverParentShell(boolean centerOverParentShell) {
		this.centerOverParentShell = centerOverParentShell;
	}
}
