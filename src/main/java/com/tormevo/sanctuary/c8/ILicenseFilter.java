package com.tormevo.sanctuary.c8;

/**
 * Selects product licenses.
 */
public interface ILicenseFilter {
	/**
	 * Returns true to keep the product license.
	 */
	public boolean accept(Product pi);
}
