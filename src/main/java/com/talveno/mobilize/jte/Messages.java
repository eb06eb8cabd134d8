package com.talveno.mobilize.jte;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts, image paths and settings of the desktop client, read from the bundle
 * com/talveno/mobilize/jte/messages.properties. A missing key comes back as "!key!".
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.talveno.mobilize.jte.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
