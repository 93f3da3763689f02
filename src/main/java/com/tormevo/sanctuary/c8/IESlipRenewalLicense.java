package com.tormevo.sanctuary.c8;

/**
 * A license sent back by the renewal service.
 */
public interface IESlipRenewalLicense {
	/**
	 * @return the serial number of the renewed license
	 */
	public String getSuiteIdentifier();

	/**
	 * @return the slip file name proposed by the server, or null
	 */
	public String getFileName();

	/**
	 * @return the slip text, or null when the server sent none
	 */
	public String getLicenseBits();
}
