package com.tormevo.sanctuary.lm.logging;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * The license manager's log: lines are appended to the file named by the system property
 * sanctuary.log; logging is off when it is unset. Between open() and close() the file stays open;
 * outside them each line is appended on its own.
 */
public class Log {

	public static final String LOG_PROPERTY = "sanctuary.log"; //$NON-NLS-1$

	private static PrintWriter writer;

	/**
	 * Counts open() calls not yet closed; the file is closed only when this returns to 0.
	 */
	private static int openCount;

	private Log() {
	}

	public static boolean isEnabled() {
		String name = System.getProperty(LOG_PROPERTY);
		return name != null && name.trim().length() > 0;
	}

	public static synchronized void open() {
		openCount++;
		// Nested opens reuse the open file. When logging is off at open, no file is kept open even
		// if the property is set later; lines are then appended one by one.
		if (writer == null && isEnabled()) {
			try {
				writer = new PrintWriter(new FileWriter(System.getProperty(LOG_PROPERTY).trim(), true));
			} catch (IOException e) {
				// On failure, each line opens the file for itself.
				writer = null;
			}
		}
	}

	public static synchronized void close() {
		if (openCount > 0) {
			// Extra close() calls do not drive the count below 0.
			openCount--;
		}
		if (openCount == 0 && writer != null) {
			writer.close();
			writer = null;
		}
	}

	/**
	 * Marks the start of a run in the log.
	 */
	public static void start() {
		logLine(""); //$NON-NLS-1$
		logLine("==== " + new Date() + " ===="); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void logLine(String line) {
		write(line);
	}

	public static void logWarning(String message) {
		write("WARNING: " + message); //$NON-NLS-1$
	}

	public static void logError(String message) {
		write("ERROR: " + message); //$NON-NLS-1$
	}

	public static void logException(Throwable t) {
		logException(String.valueOf(t), t);
	}

	public static void logException(String message, Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		// The trace goes on the following lines, with its trailing line break trimmed.
		write("ERROR: " + message + System.lineSeparator() + trace.toString().trim()); //$NON-NLS-1$
	}

	private static synchronized void write(String text) {
		if (writer != null) {
			writer.println(text);
			writer.flush();
		} else if (isEnabled()) {
			// Each line opens and closes the file; write errors are dropped.
			try (PrintWriter once = new PrintWriter(new FileWriter(System.getProperty(LOG_PROPERTY).trim(), true))) {
				once.println(text);
			} catch (IOException e) {
				// logging must not disturb the caller
			}
		}
	}
}
