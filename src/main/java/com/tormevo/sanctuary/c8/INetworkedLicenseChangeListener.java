package com.tormevo.sanctuary.c8;

/**
 * Told of the changes of a networked license, such as a license lost on the server.
 */
public interface INetworkedLicenseChangeListener {
	/**
	 * Gets the license that changed along with the event's notification id and license count.
	 */
	public void licenseChanged(NetworkedLicense license, int notificationId, int licenseCount);
}
