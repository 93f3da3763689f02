package com.tormevo.sanctuary.c8;

/**
 * A signed license package (slip): its envelope values and the product licenses it holds.
 */
public interface LicensePackage {
	public String getEnvelopeValue(String key);

	public String getSerialNumber();

	public int getSessionLock();

	public String getOwnerFirstName();

	public String getOwnerLastName();

	public String getLicensedCompany();

	public String getPackageTitle();

	public String getFileName();

	public boolean isAddOn();

	/**
	 * verify reports whether the package carries the vendor's signature. It may throw rather than
	 * answer.
	 */
	public Product[] getProductLicenses();

	/**
	 * @return true when the package carries a valid signature of the vendor
	 */
	public boolean verify() throws SanctException;
}
