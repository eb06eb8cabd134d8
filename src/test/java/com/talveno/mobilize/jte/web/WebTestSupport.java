package com.talveno.mobilize.jte.web;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Points the registration folder (fixed when RegistrationDiskPersistence loads) at one temporary
 * folder for all web tests of this JVM, unless a run already set it.
 */
public final class WebTestSupport {

	public static final File REGISTRATION_DIR;

	static {
		String dir = System.getProperty("registration.xml.root.path");
		if (dir == null) {
			dir = new File(System.getProperty("java.io.tmpdir"), "talveno-web-test-" + System.nanoTime()).getPath();
			System.setProperty("registration.xml.root.path", dir);
		}
		REGISTRATION_DIR = new File(dir);
		REGISTRATION_DIR.deleteOnExit();
	}

	private WebTestSupport() {
	}

	/** Empties the registration folder and returns it. */
	public static File emptyRegistrationDir() throws Exception {
		if (REGISTRATION_DIR.isDirectory()) {
			FileUtils.cleanDirectory(REGISTRATION_DIR);
		}
		return REGISTRATION_DIR;
	}

	/** The only file in the registration folder. */
	public static File onlyRegistrationFile() {
		File[] files = REGISTRATION_DIR.listFiles();
		if (files == null || files.length != 1) {
			throw new AssertionError("expected one registration file in " + REGISTRATION_DIR);
		}
		return files[0];
	}
}
