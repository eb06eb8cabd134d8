package com.talveno.mobilize.ddsclient.util;

/**
 * The name the client factories use for the one {@link ConfigLoader}.
 */
public class DdsConfigLoader extends ConfigLoader {

	protected DdsConfigLoader() {
	}

	public static ConfigLoader instance() {
		return ConfigLoader.instance();
	}
}
