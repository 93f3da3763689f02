/*
 * Gives a fixed renewal check interval of 86,400,000 milliseconds, the time RenewalManager's
 * worker waits between checks.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.ILicenseRenewalPreferences;

/**
 **************************************************************************************************
 * The default renewal settings: one check a day.
 */

public class RenewalPreferences implements ILicenseRenewalPreferences
{
	private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

	public long getRenewalCheckInterval() { return ONE_DAY_MILLIS; }
}
