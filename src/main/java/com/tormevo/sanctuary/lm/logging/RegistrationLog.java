package com.tormevo.sanctuary.lm.logging;

/**
 * The registration dialog's log, written through Log: initialize opens it, begin marks the start of
 * a registration and flush closes it again.
 */
public class RegistrationLog {

	private RegistrationLog() {
	}

	public static void initialize() {
		// Each initialize needs one flush, since Log closes the file only when every open is
		// closed.
		Log.open();
	}

	public static void begin() {
		Log.start();
		Log.logLine("Registration"); //$NON-NLS-1$
	}

	public static void info(String message) {
		Log.logLine(message);
	}

	public static void warn(String message) {
		Log.logWarning(message);
	}

	public static void error(String message) {
		Log.logError(message);
	}

	public static void flush() {
		Log.close();
	}
}
