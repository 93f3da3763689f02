package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SerialNumber;

/**
 * A serial number: 4 digits (host product id), 6 digits (host SKU id), 6 and 4 upper case letters
 * or digits, joined by '-'. A last group that starts with 'T' marks a trial serial. Only the shape
 * is checked here; the registration service decides whether the serial is genuine.
 */
public class Serial implements SerialNumber {

	private static final String PATTERN = "\\d{4}-\\d{6}-[A-Z0-9]{6}-[A-Z0-9]{4}"; //$NON-NLS-1$

	private final String serial;

	/**
	 * @throws IllegalArgumentException when the text is not a serial number
	 */
	public Serial(String serial) {
		// The whole text must match; spaces, or lower case letters in the last two groups, are
		// refused.
		if (serial == null || !serial.matches(PATTERN)) {
			throw new IllegalArgumentException(Messages.getString("InvalidSerialNumber") + ' ' + serial); //$NON-NLS-1$
		}
		this.serial = serial;
	}

	public String getSerial() {
		return serial;
	}

	public int getHostProductId() {
		// For 0123-004567-ABCDEF-T9X2: host product 123, host SKU 4567, a trial serial.
		return Integer.parseInt(serial.substring(0, 4));
	}

	public int getHostSkuId() {
		return Integer.parseInt(serial.substring(5, 11));
	}

	public boolean isTrial() {
		// Index 19 is the first character of the last group: 4 + 1 + 6 + 1 + 6 + 1.
		return serial.charAt(19) == 'T';
	}

	public boolean equals(Object obj) {
		// Serials are equal only when their text is the same.
		return obj instanceof Serial && ((Serial) obj).serial.equals(serial);
	}

	public int hashCode() {
		return serial.hashCode();
	}

	public String toString() {
		return serial;
	}
}
