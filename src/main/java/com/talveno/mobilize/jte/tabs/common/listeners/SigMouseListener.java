package com.talveno.mobilize.jte.tabs.common.listeners;

import com.talveno.mobilize.jte.tabs.common.SigToolbarItem;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Base for toolbar button clicks. Subclasses supply execute, which runs only when both press and
 * release happen inside the button. setButton must be called before any mouse event arrives.
 */
public abstract class SigMouseListener implements MouseListener {

	/** Logging */
	protected static final Logger logger = Logger.getLogger(SigMouseListener.class);
	
	/** The button we are using this listener for */
	protected SigToolbarItem button;
	
	/** The image used when the button is being pushed */
	protected Image pressedImage;
	
	/** The image used when the button is not being pushed */
	protected Image enabledImage;
	
	@Override
	public void mouseDown(MouseEvent e) {
		this.button.setButtonPressed(true);
		button.redraw();
	}

	@Override
	public void mouseUp(MouseEvent e) {
		this.button.setButtonPressed(false);
		button.redraw();
		
		// Test our button area to see if the mouse was up over the button
		Rectangle buttonRectangle = button.getBounds();
		// Event coordinates are relative to the button, but getBounds is in parent coordinates, so
		// the rectangle is moved to the origin. Releasing outside the button cancels the click.
		Rectangle neutralButtonRect = new Rectangle(0, 0, buttonRectangle.width, buttonRectangle.height);
		if (neutralButtonRect.contains(new Point(e.x, e.y))) {
			// Mouse was up over button - do something
			execute();
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}
	
	protected abstract void execute();
	
	///////////////////////////////////////////////////////////////
	// Get/Set Methods
	///////////////////////////////////////////////////////////////
	
	/** Sets the button this listener is intended for */
	public void setButton(SigToolbarItem button) {
		this.button = button;
	}
	
	/** @return The button this listener is intended for */
	public SigToolbarItem getButton() {
		return button;
	}

	/** Sets the button/<no push> image to use */
	public void setEnabledImage(Image image) {
		this.enabledImage = image;
	}
	
	/** Sets the button/<pushed> image to use */
	public void setPressedImage(Image image) {
		this.pressedImage = image;
	}
}
