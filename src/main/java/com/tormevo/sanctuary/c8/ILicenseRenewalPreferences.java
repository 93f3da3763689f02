package com.tormevo.sanctuary.c8;

/**
 * Settings of the silent eSlip renewal.
 */
public interface ILicenseRenewalPreferences {
	/**
	 * @return the time between two renewal checks, in milliseconds
	 */
	public long getRenewalCheckInterval();
}
