package com.tormevo.sanctuary.c8;

/**
 * Preferences of the license update checks.
 */
public interface ILicenseUpdatePreferences {
	/**
	 * @return the time of the last license update in milliseconds, 0 when there was none
	 */
	public long getLastUpdate();

	/**
	 * @return the time between two update checks in milliseconds
	 */
	public long getUpdateLicenseCheckInterval();
}
