package com.tormevo.sanctuary.srs.v8.common;

/**
 * One serial number to register, with its companion serial number (may be null).
 */
public class SerialRequestItem {

	private final String serial;
	private final String compSerial;

	/**
	 * RegistrationClient sends serial as serial number i and compSerial as auth key i, and leaves
	 * out whichever is null.
	 */
	public SerialRequestItem(String serial, String compSerial) {
		this.serial = serial;
		this.compSerial = compSerial;
	}

	public String getSerial() {
		return serial;
	}

	public String getCompSerial() {
		return compSerial;
	}
}
