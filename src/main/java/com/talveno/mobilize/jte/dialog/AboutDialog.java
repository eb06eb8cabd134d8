package com.talveno.mobilize.jte.dialog;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class AboutDialog extends DialogBase {

	/**
	 * Holds the dialog that is showing; null whenever none is, because closeInstance resets it.
	 */
	private	static AboutDialog			instance						= null;
	
	private Button	 					buttonClose						= null;
	/**
	 * Created here and so disposed in closeInstance; the system colors fetched in the constructor
	 * belong to the display and are not disposed.
	 */
	private Color						talvenoBlueColor				=	new Color(Display.getDefault(), 7, 75, 136);
	private Font						systemFont = Display.getDefault().getSystemFont();
	private FontData[] systemFontData = systemFont.getFontData();
	/**
	 * The product name font is 1.5 times the system font height, truncated: a 9-point system font
	 * gives (int)13.5 = 13, in bold.
	 */
	private Font						labelProductNameFont			=	new Font(Display.getDefault(), "Tahoma", (int)(systemFontData[0].getHeight() * 1.5), SWT.BOLD);
	private Font						labelversionTextFont			= new Font(Display.getDefault(), "", systemFontData[0].getHeight(), SWT.NONE);
	private Font						labelPatentTextFont				=	new Font(Display.getDefault(), "", systemFontData[0].getHeight(), SWT.NONE);
	private Font						labelCopyrightTextFont			=	new Font(Display.getDefault(), "", systemFontData[0].getHeight(), SWT.NONE);
	private Image						shellImage						=	new Image(Display.getDefault(), ImageDataInitializer.getTalvenoIcon());
	private Image						labelLogoImage					=	new Image(Display.getDefault(), ImageDataInitializer.load("talveno_logo.png"));
	/**
	 * Cleared at the start of closeInstance so that the shell-closed listener skips a second
	 * cleanup.
	 */
	private boolean 					isOpen							=	true;
	
	/**
	 * Returns the dialog that is showing if there is one; a second call while it is open neither
	 * rebuilds nor re-shows it.
	 */
	public static AboutDialog getInstance(Shell parent) {	
		if(instance == null) {
			instance = new AboutDialog(parent);
		}
		
		return instance;	
	}

	private AboutDialog(Shell parent) {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		shell.setSize(380, 225);
		shell.setImage(shellImage);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginLeft = 15;
		gridLayout.marginRight = 10;
		gridLayout.marginTop = 10;
		gridLayout.marginBottom = 10;
		// Wide gap between the two columns of the first row, which hold the product name and the
		// logo.
		gridLayout.horizontalSpacing = 100;
		shell.setLayout(gridLayout);
		Color backgroundColor = shell.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		Color foregroundColor= shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		
		// Product Name Label
		Label labelProductName = new Label(shell, SWT.NONE);
		labelProductName.setForeground(talvenoBlueColor);
		labelProductName.setBackground(backgroundColor);
		labelProductName.setFont(labelProductNameFont);
		labelProductName.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1));
		labelProductName.setText(Messages.getString("AboutDialog.productName")); //$NON-NLS-1$
		// Logo
		Label labelLogo = new Label(shell, SWT.SHADOW_NONE);
		labelLogo.setBackground(backgroundColor);
		labelLogo.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, true, 1, 1));
		labelLogo.setImage(labelLogoImage);
		// Version Label
		Label labelversionText = new Label(shell, SWT.NONE);
		labelversionText.setForeground(foregroundColor);
		labelversionText.setBackground(backgroundColor);
		labelversionText.setFont(labelversionTextFont);
		labelversionText.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 2, 1));
		labelversionText.setText(Messages.getString("AboutDialog.versionText")+" "+Messages.getString("ThickClient.version"));
		// Spacer
		Label spacer = new Label(shell, SWT.NONE);
		GridData spacerGridData = new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 2, 1);
		spacer.setLayoutData(spacerGridData);
		// Patent Label
		Label labelPatentText = new Label(shell, SWT.NONE);
		labelPatentText.setForeground(foregroundColor);
		labelPatentText.setBackground(backgroundColor);
		labelPatentText.setFont(labelPatentTextFont);
		labelPatentText.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, true, false, 2, 1));
		labelPatentText.setText(Messages.getString("AboutDialog.patentText")); //$NON-NLS-1$
		// Copyright label
		Label labelCopyrightText = new Label(shell, SWT.NONE);
		labelCopyrightText.setForeground(foregroundColor);
		labelCopyrightText.setBackground(backgroundColor);
		labelCopyrightText.setFont(labelCopyrightTextFont);
		labelCopyrightText.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 2, 1));
		labelCopyrightText.setText(Messages.getString("AboutDialog.copyrightText")); //$NON-NLS-1$
		// Close button
		buttonClose = new Button(shell, SWT.PUSH);
		buttonClose.setText(Messages.getString("AboutDialog.closeButtonLabel")); //$NON-NLS-1$
		GridData gridData = new GridData(SWT.RIGHT, SWT.BOTTOM, true, true, 75, 1);
		gridData.widthHint = 75;
		buttonClose.setLayoutData(gridData);
		buttonClose.setFocus();
		buttonClose.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				closeInstance();
			}
		});
		// Handles the window's own close control; when the Close button started the close, isOpen
		// is already false and this listener does nothing.
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				if(isOpen){
					closeInstance();
				}
			}
		});
		// Open Dialog
		shell.pack();
		shell.setText(Messages.getString("AboutDialog.title")); //$NON-NLS-1$
		// The client's shell is made visible and restored before centering, because centerDialog
		// falls back to the monitor when its center-over shell is hidden.
		ThickClient.getShell().setVisible(true);
		ThickClient.getShell().setMinimized(false);
		// Centered after pack so that the computed size is used.
		centerDialog();
		shell.open();
		shell.forceActive();
	}

	/**
	 * Frees every graphics resource this dialog created before closing the shell; after this the
	 * object cannot be reused, which is why instance is set to null.
	 */
	private void closeInstance() {
		isOpen = false;
		shellImage.dispose();
		labelLogoImage.dispose();
		talvenoBlueColor.dispose();
		labelProductNameFont.dispose();
		labelversionTextFont.dispose();
		labelPatentTextFont.dispose();
		labelCopyrightTextFont.dispose();
		// shell.close() fires shellClosed, so isOpen must already be false here to stop the
		// listener calling back into this method.
		shell.close();
		shell = null;
		instance = null;
	}
}
