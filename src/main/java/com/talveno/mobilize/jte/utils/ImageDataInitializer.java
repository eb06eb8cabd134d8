/*
 * Loads a fixed set of icon images from classpath resources once, during class initialization, and
 * hands the shared ImageData out through static getters. Some resource paths come from Messages
 * lookups and others are literal. initializeDialogValidationErrorMarker turns the ERROR_ICON_20
 * data into an SWT Image on the current display. It registers that Image as a field decoration and
 * releases both when the display is disposed.
 */
package com.talveno.mobilize.jte.utils;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ImageDataInitializer {
	/**
	 * Every field is loaded in the static initializer, so an exception from any single load aborts
	 * initialization of the whole class, and no getter can then be used.
	 */
	private static final ImageData ERROR_ICON_20 = load(Messages.getString("Dialog.validation.errorImageName"));
	private static final ImageData ERROR_ICON_32 = load("images/error_32.png");
	private static final ImageData INFO_ICON_20 = load(Messages.getString("Dialog.informationImageName"));
	private static final ImageData WARNING_ICON_20 = load("images/warning_20.png");
	private static final ImageData WARNING_ICON_32 = load("images/warning_32.png");
	private static final ImageData TALVENO_ICON = load(Messages.getString("ThickClient.icon.16x16"));
	private static final ImageData TALVENO_ICON_32 = load(Messages.getString("ThickClient.icon.32x32"));
	private static final ImageData TALVENO_ICON_64 = load(Messages.getString("ThickClient.icon.64x64"));
	private static final ImageData CATEGORY_TREE_ARROW_DOWN_UP = load("images/arrow_downup.png");
	private static final ImageData CATEGORY_TREE_ARROW_UP = load("images/arrow_up.png");
	private static final ImageData CATEGORY_TREE_ARROW_DOWN = load("images/arrow_down.png");
	private static final ImageData CATEGORY_TREE_LOCKED = load("images/lock.png");
	

	//registers the error decoration image and releases it when the display is disposed
	public static void initializeDialogValidationErrorMarker() {
		// Display.getCurrent() returns null off a user-interface thread, so this must be called on
		// the display thread.
		final Image image = new Image(Display.getCurrent(), ERROR_ICON_20);
		// The registry keeps this Image, so it has to stay undisposed until the decoration is
		// unregistered in the dispose listener.
		FieldDecorationRegistry.getDefault().registerFieldDecoration("DEC_ERROR", null, image);
		Display.getCurrent().addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				// Unregistering before disposing means the registry never hands out a disposed
				// image.
				FieldDecorationRegistry.getDefault().unregisterFieldDecoration("DEC_ERROR");
				image.dispose();
			}
		});
	}
	
	/**
	 * Reads an image resource named as ThickClient.class.getResourceAsStream takes it, and closes
	 * the stream.
	 */
	public static ImageData load(String name) {
		// The name resolves relative to ThickClient's package unless it starts with a slash, and a
		// missing resource yields a null stream.
		InputStream stream = ThickClient.class.getResourceAsStream(name);
		try {
			return new ImageData(stream);
		} finally {
			// Runs whether decoding succeeds or throws, and ignores a null stream and any error on
			// close.
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * Getters return the shared instances, not copies, so a caller that changes the data changes
	 * it for every other caller.
	 */
	public static ImageData getErrorIcon20(){
		return ERROR_ICON_20;
	}
	
	public static final ImageData getInfoIcon20() {
		return INFO_ICON_20;
	}
	
	public static final ImageData getWarningIcon20(){
		return WARNING_ICON_20;
	}

	public static ImageData getTalvenoIcon(){
		return TALVENO_ICON;
	}
	
	public static ImageData getTalvenoIcon32(){
		return TALVENO_ICON_32;
	}
	
	public static ImageData getTalvenoIcon64() {
		return TALVENO_ICON_64;
	}
	
	public static ImageData getCategoryTreeArrowDownUp(){
		return CATEGORY_TREE_ARROW_DOWN_UP;
	}
	
	public static ImageData getCategoryTreeArrowUp() {
		return CATEGORY_TREE_ARROW_UP;
	}
	
	public static ImageData getCategoryTreeArrowDown() {
		return CATEGORY_TREE_ARROW_DOWN;
	}
	
	public static ImageData getCategoryTreeLocked() {
		return CATEGORY_TREE_LOCKED;
	}

	public static ImageData getWarningIcon32() {
		return WARNING_ICON_32;
	}

	public static ImageData getErrorIcon32() {
		return ERROR_ICON_32;
	}
}
