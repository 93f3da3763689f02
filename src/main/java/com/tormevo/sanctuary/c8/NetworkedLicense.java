package com.tormevo.sanctuary.c8;

/**
 * A floating license of an enterprise product, held on a license server. The int results are error
 * codes, 0 for success; SanctLicenseManager.getNetworkedErrorMsg gives their text.
 */
public interface NetworkedLicense {
	public boolean addListener(INetworkedLicenseChangeListener listener);

	public void removeListener(INetworkedLicenseChangeListener listener);

	public void clearListeners();

	/**
	 * Passes the notification id and license count to the listeners of this license.
	 */
	public void fireEvent(int notificationId, int licenseCount);

	public void setLicenseId(long licenseUid);

	public long getLicenseId();

	public void setImprintId(long imprintId);

	/**
	 * Assign a new Product to this NetworkedLicense.
	 */
	public void setProductInfo(Product productInfo);

	/**
	 * Retrieve the Product associated with this NetworkedLicense.
	 */
	public Product getProductInfo();

	/**
	 * Impact the contents of this license based on the supplied Product.
	 */
	public int refresh(Product product);

	public void setHost(String host);

	public void setPort(int port);

	public void setBackup(String backupHost, int backupPort);

	public void setCoUserName(String name);

	public void setCoHostName(String name);

	public String getCoUserName();

	public String getCoHostName();

	public void setReAcquireable(boolean setting);

	public boolean isReAcquireable();

	/**
	 * checkout, borrow, heartbeat and checkin return 0 on success and an error code otherwise.
	 * createLicense throws with getErrorMessage when checkout is not 0.
	 */
	public int checkout();

	public int borrow(long imprintId, String coHostName);

	public int borrow(long leaseDue);

	public int heartbeat();

	public int checkin();

	public int getBorrowingType();

	public long getBorrowingLimit();

	public long getBorrowingLeft();

	public void resetBorrowingInfo();

	/**
	 * The code behind getErrorMessage, which getNetworkedErrorMsg turns into text.
	 */
	public int getErrorCode();

	public String getErrorMessage();
}
