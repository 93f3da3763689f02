package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.IESlipRenewalProfile;
import com.tormevo.sanctuary.c8.ILicenseRenewalState;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctLicenseManager;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 **************************************************************************************************
 * The eSlip licenses of a license manager that a renewal check works on, read at each check.
 */

public class LicenseRenewalState implements ILicenseRenewalState
{
	private final SanctLicenseManager manager;
	private final Set<Integer>        eSlipIds;

	/**
	 * @param manager  the license manager whose eSlip products are renewed
	 * @param eSlipIds the product ids to renew; null or empty for every eSlip product
	 */
	public LicenseRenewalState( SanctLicenseManager manager, Set<Integer> eSlipIds )
	{
		this.manager = manager;
		// The set is kept as given and read at each check, so changes to it apply at the next one.
		this.eSlipIds = eSlipIds;
	}

	public Collection<IESlipRenewalProfile> getLicenseRenewalProfiles()
	{
		// profiles are equal by serial number: one profile per license
		Collection<IESlipRenewalProfile> profiles = new LinkedHashSet<IESlipRenewalProfile>();
		for (Product product : manager.getProductInfoSet())
		{
			if ( !product.isESlip() ) continue;
			// Null or empty means every eSlip product.
			if ( eSlipIds != null && !eSlipIds.isEmpty() && !eSlipIds.contains( product.getProductId() ) ) continue;
			// The set keeps the manager's product order and drops a profile equal to one already
			// added.
			profiles.add( ESlipRenewalProfile.createFor( product, manager ) );
		}
		return profiles;
	}

	public SanctLicenseManager getLicenseManager() { return manager; }
}
