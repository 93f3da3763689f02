/*
 * Describes one licensed product entry: its identity (title, product, SKU and platform ids and
 * labels), term and expiry data, update and usage timestamps, license-server state, and standard
 * and custom attributes. ProductConfiguration groups entries by top-level product id, filters them
 * on getProductId and getCustomAttributeValue, and counts distinct entries by comparing
 * getRandomKey results.
 */
package com.tormevo.sanctuary.c8;

public interface Product {
	/**
	 * No status
	 */
	public static final int STATUS_NONE = 0;

	/**
	 * OK
	 */
	public static final int STATUS_OK = 1;

	public String getTitle();

	public String getProduct();

	public String getVersion();

	public String getSku();

	/**
	 * CustomAttributeFilter compares this with its configured id using ==, so an entry is accepted
	 * only when the two ids match exactly.
	 */
	public int getProductId();

	public String getProductIdLabel();

	public String getAltProductLabel();

	public int getSkuId();

	public String getSkuLabel();

	public int getHostProductId();

	public int getHostSkuId();

	public String getAltSkuLabel();

	public int getPlatformId();

	public String getPlatformName();

	public boolean isTerm();

	public boolean isTrial();

	public boolean isPermanent();

	public boolean isExactDate();

	public boolean isLocked();

	public boolean isUpdateable(boolean asOfNow);

	public boolean isUpdateable();

	public long getUpdateNaggingInterval();

	public boolean isESlip();

	public int getESlipRenewalDays();

	public long getLastUpdateTime();

	public void setLastUpdateTime(long time);

	public void setLicenseUpdatePreference(ILicenseUpdatePreferences luPrefs);

	public int getUpdateTypeId();

	public long getMaintenanceExpiration();

	public String getCurrentUpdateLevel();

	public int getTermTypeId();

	public String getTermTypeLabel();

	public boolean isInternalOnly();

	public boolean isUpgrade();

	public boolean isNonCommercial();

	public boolean isBeta();

	public boolean isHostProduct();

	public String getNonCommercialLabel();

	public long getExpDays();

	public long getExpDate();

	public long getDateCreated();

	public void setLastUsed(boolean checkUsage);

	public long getFirstUsed();

	public void setLastUsed();

	public boolean isClockReverted();

	public int getDaysLeft();

	/**
	 * @return Returns the license.
	 */
	public NetworkedLicense getLicense();

	/**
	 * @param license
	 *            The license to set.
	 */
	public void setLicense(NetworkedLicense license);

	public long getBorrowedMillisLeft();

	public void setTransient(boolean transientLicense);

	public int getLserverStatus();

	public void setLserverStatus(int lserverStatus);

	public int getLserverType();

	public boolean isAddOnInfo();

	public boolean isBeliseInfo();

	public boolean isFlexlmInfo();

	public boolean isEnterpriseInfo();

	public int getLicenseType();

	public int getPoolVersion();

	public int getDeploymentType();

	public boolean isTemporary();

	public boolean isNaggy();

	public boolean isEnabled();

	public void setEnabled(boolean enabledState);

	public boolean isExportable();

	public String getSerialNo();

	public String getKey();

	public SerialNumber getSerial();

	/**
	 * A null return means the attribute is absent, and CustomAttributeFilter then rejects the
	 * entry; this is how shouldDisplayLicenseSelection keeps only entries carrying baseLicense for
	 * skuless configurations.
	 */
	public String getCustomAttributeValue(String name);

	public String getStandardAttributeValue(String name);

	public String[] getStandardKeys();

	public String[] getCustomKeys();

	public String[] getCustomKeys(String value);

	public void setCustomAttribute(String name, String value);

	public boolean descendantOf(Product product);

	/**
	 * Must not return null, because filteredByRandomKey calls equals on it. That method counts
	 * each ordered pair with differing keys, so two entries with keys A and B give 2, which is
	 * above the threshold of 1 that makes shouldDisplayLicenseSelection return true.
	 */
	public String getRandomKey();

	public boolean isEnterpriseInfoExactDate();

	public long getESlipSubscriptionExpirationDate();
}
