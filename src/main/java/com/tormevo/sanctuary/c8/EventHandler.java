package com.tormevo.sanctuary.c8;

/**
 * The application's handler of the events of the networked licenses it created through
 * SanctLicenseManager.createLicense.
 */
public interface EventHandler {
	/**
	 * Takes the same arguments as INetworkedLicenseChangeListener.licenseChanged.
	 */
	public void handleEvent(NetworkedLicense license, int notificationId, int licenseCount);
}
