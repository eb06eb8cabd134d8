package com.talveno.mobilize.ddsclient.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Static log4j front of the control-service client: each call logs under the calling class.
 */
public class DCLogger {

	private static final Logger ROOT = Logger.getLogger("com.talveno.mobilize.ddsclient");

	private DCLogger() {
	}

	public static boolean isEnabledFor(Level level) {
		return ROOT.isEnabledFor(level);
	}

	public static void trace(Class<?> source, String message) {
		Logger.getLogger(source).trace(message);
	}

	public static void debug(Class<?> source, String message) {
		Logger.getLogger(source).debug(message);
	}

	public static void info(Class<?> source, String message) {
		Logger.getLogger(source).info(message);
	}

	public static void warning(Class<?> source, String message) {
		Logger.getLogger(source).warn(message);
	}

	public static void warning(Class<?> source, String message, Throwable t) {
		Logger.getLogger(source).warn(message, t);
	}

	public static void error(Class<?> source, String message) {
		Logger.getLogger(source).error(message);
	}

	public static void error(Class<?> source, String message, Throwable t) {
		Logger.getLogger(source).error(message, t);
	}

	public static void fatal(Class<?> source, String message, Throwable t) {
		Logger.getLogger(source).fatal(message, t);
	}
}
