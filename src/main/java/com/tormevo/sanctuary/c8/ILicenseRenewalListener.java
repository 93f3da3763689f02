package com.tormevo.sanctuary.c8;

/**
 * Told of the outcome of each silent eSlip renewal.
 */
public interface ILicenseRenewalListener {
	/**
	 * Called (on the renewal thread) with the response of a renewal, errors included.
	 */
	public void renewalCompleted(IESlipRenewalResponse response);
}
