package com.tormevo.sanctuary.c8;

import java.util.Collection;

/**
 * Contacts the licensing server to renew the eSlip licenses described by renewal profiles.
 */
public interface IESlipRenewalClient {
	/**
	 * Text of the error (code 22) given when there is no license manager to renew the licenses of.
	 */
	public static final String ERROR_NO_LICENSE_MANAGER = "No license manager is available to renew the licenses."; //$NON-NLS-1$

	/**
	 * Renews the licenses of the profiles for the license manager.
	 * 
	 * @return the server's response; errors are held in it, never thrown
	 */
	public IESlipRenewalResponse renew(Collection<IESlipRenewalProfile> profiles, SanctLicenseManager manager);

	/**
	 * Renews the licenses of the state's profiles for the state's license manager.
	 */
	public IESlipRenewalResponse renew(ILicenseRenewalState state);
}
