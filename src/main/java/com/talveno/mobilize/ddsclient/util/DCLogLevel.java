package com.talveno.mobilize.ddsclient.util;

import org.apache.log4j.Level;

/**
 * The log levels of the control-service client; they are log4j's, so both may be passed to
 * {@link DCLogger#isEnabledFor(Level)}.
 */
public final class DCLogLevel {

	public static final Level TRACE = Level.TRACE;
	public static final Level DEBUG = Level.DEBUG;
	public static final Level INFO = Level.INFO;
	public static final Level WARN = Level.WARN;
	public static final Level ERROR = Level.ERROR;
	public static final Level FATAL = Level.FATAL;

	private DCLogLevel() {
	}
}
