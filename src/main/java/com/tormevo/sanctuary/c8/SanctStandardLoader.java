/*
 * Loads the manager class through a sealed-package class loader built over this class's own code
 * location and returns a new instance, or null when anything fails.
 */
package com.tormevo.sanctuary.c8;

import java.net.URL;
import java.security.CodeSource;

/**
 * Creates the standard license manager.
 */
public class SanctStandardLoader {

	private static final String MANAGER_CLASS = ICommonTeamSettings.COMMON_TEAM_PACKAGE + "lm.mgr.SlipManager"; //$NON-NLS-1$

	private SanctStandardLoader() {
	}

	/**
	 * @return a new license manager, or null when it cannot be loaded
	 */
	public static SanctLicenseManager newLicenseManagerInstance() {
		try {
			CodeSource source = SanctStandardLoader.class.getProtectionDomain().getCodeSource();
			// Without a known code location the loader is given an empty URL list.
			URL[] urls = source != null && source.getLocation() != null ? new URL[] { source.getLocation() } : new URL[0];
			ClassLoader loader = SealedPackageClassLoader.createWithParent(urls,
					SanctStandardLoader.class.getClassLoader(), "sanctuary"); //$NON-NLS-1$
			Class cls = loader.loadClass(MANAGER_CLASS);
			return (SanctLicenseManager) cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// Exceptions and linkage errors, such as a missing class, both end in null, so callers
			// must check the result.
			return null;
		} catch (LinkageError e) {
			return null;
		}
	}
}
