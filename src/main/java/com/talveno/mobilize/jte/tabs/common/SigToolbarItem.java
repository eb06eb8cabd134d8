package com.talveno.mobilize.jte.tabs.common;

import com.talveno.mobilize.jte.tabs.common.listeners.SigMouseListener;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * SigToolbarItem is a simple button class with mouse down, up and enabled / disabled
 * bitmap states making it ideal for creating a toolbar.
 */
public class SigToolbarItem extends Canvas {
	
	/** The non-active state of this button */
	private Image mouseUpImage;

	/** The pressed state of this button */
	private Image mousePressedImage;
	
	/** The disabled state of this button */
	private Image disabledImage;
	
	/** Our mouse listener initialized when the button is created and attached/detached when enabled/disabled */
	private SigMouseListener mouseListener;
	
	/** The state of the mouse button */
	private boolean buttonPressed = false;
	
	/** The state of the button */
	public boolean buttonEnabled = false;
	
	/**
	 * Create a SigToolbarItem initialized to use the specified mouse listener and draw with 3
	 * bitmap images for the regular, pressed and disabled states.
	 * 
	 * @param parent The toolbar Composite (or parent) of this button instance.
	 * @param enabledImage The name of the imaged displayed by default
	 * @param pressedImage The name of the imaged displayed when the button is pressed
	 * @param disabledImage The name of the imaged displayed when the button is disabled
	 * @param tooltip The text to display in the standard tooltip popup window
	 * @param listener The listener which defines the behavior of this button when clicked
	 * @param enableButton True if the button should be enabled after it is created.
	 */
	public SigToolbarItem(Composite parent, String enabledImage, String pressedImage, String disabledImage, String tooltip, SigMouseListener listener, boolean enableButton) {
		super(parent, SWT.NONE);
		Composite parentComp = parent;
		
		// Names resolve relative to ThickClient's package unless they start with "/". A missing
		// resource gives a null stream, which ImageData rejects with an exception.
		ImageData imageData = ImageDataInitializer.load(enabledImage);
		this.mouseUpImage = new Image(parent.getDisplay(), imageData);

		imageData = ImageDataInitializer.load(pressedImage);
		this.mousePressedImage = new Image(parentComp.getDisplay(), imageData);

		imageData = ImageDataInitializer.load(disabledImage);
		this.disabledImage = new Image(parent.getDisplay(), imageData);

		// With no listener the button only paints its enabled or disabled state and never reacts
		// to clicks.
		if (listener != null) {
			this.mouseListener = listener;
			// The listener needs its button before any mouse event arrives, since mouseDown and
			// mouseUp dereference it.
			this.mouseListener.setButton(this);
			this.mouseListener.setEnabledImage(this.mouseUpImage);
			this.mouseListener.setPressedImage(this.mousePressedImage);
		}

		addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {
            	// The event source is this canvas. The pressed state only matters while enabled;
            	// otherwise the disabled image is always drawn.
            	if (((SigToolbarItem)e.getSource()).buttonEnabled) {
	            	if (((SigToolbarItem)e.getSource()).buttonPressed) {
	            		e.gc.drawImage(mousePressedImage, 0, 0);
	            	}
	            	else {
	            		e.gc.drawImage(mouseUpImage, 0, 0);
	            	}
            	}
            	else {
            		e.gc.drawImage(SigToolbarItem.this.disabledImage, 0, 0);
            	}
            }
        });
		
		// buttonEnabled starts false, so calling these directly here sets the initial state and
		// listener registration exactly once.
		if (enableButton) {
			enableButton();
		}
		else {
			disableButton();
		}
		super.setToolTipText(tooltip);
	}

	/**
	 * Disable the button. Disabling the button means that the SigMouseListener is detached from this button object.
	 */
	public void disableButton() {
		if (this.mouseListener != null) {
			removeMouseListener(mouseListener);
			redraw();
		}
		this.buttonEnabled = false;
	}
	
	/**
	 * Enable the button. Enabling the button means that the SigMouseListener is attached to this button.
	 */
	public void enableButton() {
		if (this.mouseListener != null) {
			addMouseListener(mouseListener);
			redraw();
		}
		this.buttonEnabled = true;
	}
	
	/**
	 * Enables or disables the button depending upon the value of the enable flag passed in.
	 * 
	 * @param enable True if the button will be enabled
	 */
	public void setEnabled(boolean enable) {
		// Acts only on a real state change, because enableButton adds the listener again on every
		// call and would register it twice.
		if (enable && !this.buttonEnabled) {
			enableButton();
		}
		else if (!enable && this.buttonEnabled) {
			disableButton();
		}
	}
	
	/**
	 * @see org.eclipse.swt.widgets.Control#setToolTipText(java.lang.String)
	 */
	public void setToolTipText(String text) {
		super.setToolTipText(text);
	}

	/**
	 * @param pressed True if the button is being pushed down
	 */
	public void setButtonPressed(boolean pressed) {
		// Does not repaint; the caller redraws afterwards.
		this.buttonPressed = pressed;
	}
}
