package com.tormevo.sanctuary.util;

/**
 * Lenient conversions of attribute text: null or bad text gives the default instead of an error.
 */
public class Transformer {

	private Transformer() {
	}

	public static int parseInt(String value) {
		return parseInt(value, 0);
	}

	public static int parseInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// Trimmed, so " 42 " gives 42. Text out of range, such as "3000000000", gives the
			// default, and so does "4.2".
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long parseLong(String value) {
		return parseLong(value, 0L);
	}

	public static long parseLong(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			// Text outside the long range gives the default as well.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * True for "true", "T", "yes" and "1" in any case; false for anything else, null included.
	 */
	public static boolean parseBool(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		// "1" is the only digit accepted; "0", "no", "y" and unknown words give false.
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("T") //$NON-NLS-1$ //$NON-NLS-2$
				|| v.equalsIgnoreCase("yes") || v.equals("1"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
