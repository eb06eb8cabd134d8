package com.talveno.mobilize.ddsclient.util;

public final class OsUtil {

	private OsUtil() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
