/*
 * Builds a fixed-size dialog shell that embeds a Browser pointed at the help URL from the message
 * bundle. Off macOS it gives the shell three icon sizes; on macOS it instead calls into SWT's
 * Cocoa classes through reflection. init() creates the shell and registers a dispose listener that
 * clears the shell and frees the icons. open() uses that cleared shell to rebuild the dialog after
 * the user has closed it, then restores the main application window before centering and showing
 * the help window.
 */
package com.talveno.mobilize.jte.help;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.dialog.DialogBase;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class HelpDialog extends DialogBase {

	protected static final Logger logger = Logger.getLogger(HelpDialog.class);
	
	protected Image[] icons = null;	

	public HelpDialog(Shell parent) {
		super(parent, 0);

		this.init();
	}
	
	protected void init() 
	{		
		Display display = Display.getDefault();
				
		shell = new Shell(display, SWT.DIALOG_TRIM);
		if (!ThickClient.MAC_OS_X) {
			// Passes three icon sizes so the platform can pick the best fit for title bars and
			// task switchers.
			icons = new Image[3];
			icons[0] = new Image(display,  ImageDataInitializer.getTalvenoIcon());
			icons[1] = new Image(display,  ImageDataInitializer.getTalvenoIcon32());
			icons[2] = new Image(display,  ImageDataInitializer.getTalvenoIcon64());
			shell.setImages(icons);
		} else {
	        // remove maximize on Help window, can't make the layout work
            try {
                // Reflection keeps the Cocoa-only SWT types out of compile-time references, so
                // this class still builds and loads with non-Cocoa SWT.
                Field field = Control.class.getDeclaredField("view");
                Object view = field.get(shell); // view is a NSView object

                // With no native view, the window call is skipped and the shell keeps its default
                // behavior.
                if (view != null) {
                    Class nsViewClass = Class.forName("org.eclipse.swt.internal.cocoa.NSView");
                    Method method = nsViewClass.getDeclaredMethod("window");
                    Object window = method.invoke(view); // window is a NSWindow object

                    Class nsWindowClass = Class.forName("org.eclipse.swt.internal.cocoa.NSWindow");
                    // getDeclaredMethod needs the parameter type to match exactly. If the lookup
                    // or the invoke fails, the catch below only logs, and the dialog still opens.
                    method = nsWindowClass.getDeclaredMethod("setCollectionBehavior", long.class);
                    method.invoke(window, 0);
                }
            } catch (Exception e) {
                logger.error("Error loading Help screen, reason:", e);
            }
		}

		shell.setLayout(new FillLayout());
		if (!ThickClient.MAC_OS_X) {
			// Both platforms use a height of 621 pixels; the width is 1015 pixels off macOS and
			// 985 on macOS.
			shell.setSize(1015, 621);
		} else {
			shell.setSize(985, 621);
		}
		shell.setText(Messages.getString("ThickClient.help.title")); //$NON-NLS-1$
		
		Browser  browser  = new Browser(shell, SWT.NONE);
		browser.setUrl(Messages.getString("ThickClient.helpUrl"));
		logger.debug("lauching help url: " + Messages.getString("ThickClient.helpUrl"));
		
		// release the shell and icons when the shell is disposed
        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
            	// Clearing the shell is what lets open() see that the dialog was closed and
            	// rebuild it with init().
            	shell = null;
            	
            	if (icons != null) {
            		for(Image icon : icons) {
            			// Skips any icon that is already disposed, so it is never disposed twice.
            			if (!icon.isDisposed()) {
            				icon.dispose();	
            			}
            		}
            		icons = null;
            	}
            }
        });		
	}
	
    public void open() {
        // Rebuilds the dialog when the dispose listener has cleared the shell after an earlier
        // close.
        if (shell == null) {
            this.init();
        }
        
        // Shows and un-minimises the main application shell before the help dialog is centered and
        // opened.
        ThickClient.getShell().setVisible(true);
        ThickClient.getShell().setMinimized(false);
        
        this.centerDialog();
        this.shell.open();
        // forceActive asks the platform to bring this window to the front even when the
        // application does not have focus.
        this.shell.forceActive();
    }	
}
