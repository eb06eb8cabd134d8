package com.talveno.mobilize.jte.web;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.util.SystemPropertyUtils;

/**
 * Texts and settings of the web app from the bundle com/talveno/mobilize/jte/web/messages.properties.
 * ${name:default} placeholders in a value are filled from the system properties.
 */
public class WebMessages {

	private static final String BUNDLE_NAME = "com.talveno.mobilize.jte.web.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private WebMessages() {
	}

	public static String getString(String key) {
		try {
			return SystemPropertyUtils.resolvePlaceholders(RESOURCE_BUNDLE.getString(key), true);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
