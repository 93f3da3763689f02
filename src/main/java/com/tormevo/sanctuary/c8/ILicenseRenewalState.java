package com.tormevo.sanctuary.c8;

import java.util.Collection;

/**
 * What a renewal check works on: the license manager and the profiles of its eSlip licenses.
 */
public interface ILicenseRenewalState {
	/**
	 * @return the profiles of the licenses to renew now (empty when there are none)
	 */
	public Collection<IESlipRenewalProfile> getLicenseRenewalProfiles();

	/**
	 * The license manager whose licenses the profiles describe.
	 */
	public SanctLicenseManager getLicenseManager();
}
