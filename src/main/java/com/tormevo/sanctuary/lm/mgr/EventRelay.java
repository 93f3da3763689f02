package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.EventHandler;
import com.tormevo.sanctuary.c8.INetworkedLicenseChangeListener;
import com.tormevo.sanctuary.c8.NetworkedLicense;

/**
 * Hands the changes of a networked license on to the application's event handler.
 */
public class EventRelay implements INetworkedLicenseChangeListener {
	private final EventHandler handler;

	/**
	 * @param manager
	 *            the license manager that created the license (the relay needs no more of it)
	 * @param handler
	 *            the application's handler, may be null
	 */
	public EventRelay(SlipManager manager, EventHandler handler) {
		// The manager is not kept.
		this.handler = handler;
	}

	public void licenseChanged(NetworkedLicense license, int notificationId, int licenseCount) {
		// With no handler, changes are dropped.
		if (handler != null) {
			handler.handleEvent(license, notificationId, licenseCount);
		}
	}
}
