package com.talveno.mobilize.jte.tabs.common;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.tabs.common.listeners.SigMouseListener;
import com.talveno.mobilize.jte.tabs.common.listeners.UpdateAvailableListener;
import com.talveno.mobilize.jte.update.UpdateChecker;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * This class represents the common toolbar that anchors the update,
 * preferences and help buttons to the right margin of its container.
 */
public class CommonRightAnchoredToolBar {

	/** Logging */
	protected static final Logger logger = Logger.getLogger(UpdateChecker.class);
	
	/** The right anchored toolbar composite */
	protected Composite rightAnchoredToolBar;
	
	/** Our button for the update icon */
	protected SigToolbarItem updateButton;

	/** Our button for the options icon */
	protected SigToolbarItem preferencesButton;
	
	/** Our button for the help icon */
	protected SigToolbarItem helpButton;
	
	/**
	 * Show this composite.
	 * 
	 * @param toolbarContainer The parent composite to display this composite in.
	 */
	public void showToolbar(Composite toolbarContainer) {
		// Must be called once before setUpdateStatus or the getters, which otherwise see null
		// buttons.
		rightAnchoredToolBar = new Composite(toolbarContainer, SWT.FLAT);
	    GridLayout gridlayout;
	    gridlayout = new GridLayout();
	    // Three columns keep the update, preferences and help buttons on a single row.
	    gridlayout.numColumns = 3;
		FormData rightAnchorFormData = new FormData();
		// Pins the toolbar's right edge to its container's right edge; FormData only takes effect
		// if the container uses a FormLayout.
		rightAnchorFormData.right = new FormAttachment(100, 0);
		rightAnchoredToolBar.setLayout(gridlayout);
		rightAnchoredToolBar.setLayoutData(rightAnchorFormData);
		
		// Starts disabled with an empty tooltip until setUpdateStatus turns it on. Unlike the
		// other two buttons, it has a distinct disabled image.
		updateButton = new SigToolbarItem(rightAnchoredToolBar, Messages.getString("Maindialog.updateAvailableToolBarImageName"), Messages.getString("Maindialog.updateAvailableToolBarPressedImageName"), Messages.getString("Maindialog.updateAvailableToolBarDisabledImageName"), "", new UpdateAvailableListener(), false);
		updateButton.setLayoutData(getButtonGridData());
		
		preferencesButton = new SigToolbarItem(rightAnchoredToolBar, Messages.getString("MainDialog.optionsImageName"), Messages.getString("MainDialog.optionsPressedImageName"), Messages.getString("MainDialog.optionsImageName"), Messages.getString("MainDialog.options.toolTip"), new SigMouseListener() {
			@Override
			protected void execute() {
				ThickClient.getPreferencesDialog().open();
			}
		}, true);
		preferencesButton.setLayoutData(getButtonGridData());
		
		helpButton = new SigToolbarItem(rightAnchoredToolBar, Messages.getString("MainDialog.helpImageName"), Messages.getString("MainDialog.helpPressedImageName"), Messages.getString("MainDialog.helpImageName"), Messages.getString("MainDialog.help.toolTip"), new SigMouseListener() {
			@Override
			protected void execute() {
				ThickClient.getHelpDialog().open();
			}
		}, true);
		helpButton.setLayoutData(getButtonGridData());
		
		// Shrinks the toolbar to its preferred size. With GridLayout's default 5-pixel margins and
		// spacing, three 24-pixel cells give about 92 by 34 pixels.
		rightAnchoredToolBar.pack();
	}
	
	/**
	 * @return The GridData layout for the buttons in the right anchored toolbar.
	 */
	public GridData getButtonGridData() {
		// Returns a new instance on each call, since SWT GridData must not be shared between
		// controls.
		GridData gridData = new GridData();
		// The images are drawn unscaled at the origin, so this hint sets the visible button area.
		gridData.widthHint = 24;
		gridData.heightHint = 24;
		return gridData;
	}
	
	/**
	 * Set the state of the update button to either enabled or disabled.
	 * 
	 * @param isActive True if the update button should be enabled.
	 */
	public void setUpdateStatus(boolean isActive) {
		// The tooltip is cleared when disabled so the greyed button shows no update hint.
		if (isActive) {
	        updateButton.setToolTipText(Messages.getString("ThickClient.update"));
		}
		else {
			updateButton.setToolTipText("");
		}
		updateButton.setEnabled(isActive);
	}
	
	///////////////////////////////////////////////////////////
	// Get/Set Methods
	///////////////////////////////////////////////////////////
	
	/** @return This toolbar */
	public CommonRightAnchoredToolBar getToolBar() {
		return this;
	}
	
	/** @return The protected property updateButton */
	public SigToolbarItem getUpdateButton() {
		return updateButton;
	}

	/** @return The protected property helpButton */
	public SigToolbarItem getHelpButton() {
		return helpButton;
	}
}
