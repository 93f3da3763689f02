/*
 * Holds one license on a license server. checkout, borrow, heartbeat and checkin each build a
 * request line through request, which connects when needed, sends the line and reads the code and
 * license id from the reply. finish then stores the code and closes the connection whenever no
 * license is held. The licensed flag links these steps: a successful checkout or borrow sets it,
 * and a failed heartbeat or a checkin clears it. When a heartbeat fails, listeners are told
 * through fireEvent.
 */
package com.tormevo.sanctuary.el.server;

import com.tormevo.sanctuary.c8.INetworkedLicenseChangeListener;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.el.ErrorTextHelper;
import com.tormevo.sanctuary.util.Transformer;

import java.util.ArrayList;
import java.util.List;

/**
 * The networked license of an ELC product, held on the ELC license server through a
 * LicenseServerClient. Each request is one line
 * "COMMAND feature version user host session [arg]", answered "0 licenseId" or "code message". The
 * connection stays open while a license is held.
 */
public class BeliseLicense implements NetworkedLicense {
	private static final String CHECKOUT = "CHECKOUT"; //$NON-NLS-1$
	private static final String BORROW = "BORROW"; //$NON-NLS-1$
	private static final String HEARTBEAT = "HEARTBEAT"; //$NON-NLS-1$
	private static final String CHECKIN = "CHECKIN"; //$NON-NLS-1$

	private final LicenseServerClient client = new LicenseServerClient();
	private final List<INetworkedLicenseChangeListener> listeners = new ArrayList<INetworkedLicenseChangeListener>();
	private Product productInfo;
	private String userName;
	private String coHostName;
	private long licenseId;
	private long imprintId;
	private boolean reAcquireable;
	private boolean licensed;
	private int borrowingType;
	private long borrowingLimit;
	private long borrowedAt;
	private int lastErrorCode;
	private String lastMessage;

	public BeliseLicense(Product product) {
		setProductInfo(product);
		// When the property is unset the name is null, and request then appends it as the text
		// "null".
		userName = System.getProperty("user.name", null); //$NON-NLS-1$
		coHostName = client.hostNameOf(null);
	}

	public boolean addListener(INetworkedLicenseChangeListener listener) {
		if (listener == null) {
			return false;
		}
		synchronized (listeners) {
			// A listener already present is not added twice, yet the call still returns true.
			return listeners.contains(listener) || listeners.add(listener);
		}
	}

	public void removeListener(INetworkedLicenseChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public void fireEvent(int notificationId, int licenseCount) {
		INetworkedLicenseChangeListener[] copy;
		synchronized (listeners) {
			// Listeners are called on a snapshot outside the lock, so a listener may add or remove
			// listeners without disturbing the loop.
			copy = listeners.toArray(new INetworkedLicenseChangeListener[listeners.size()]);
		}
		for (int i = 0; i < copy.length; i++) {
			copy[i].licenseChanged(this, notificationId, licenseCount);
		}
	}

	public void setLicenseId(long licenseUid) {
		licenseId = licenseUid;
	}

	public long getLicenseId() {
		return licenseId;
	}

	public void setImprintId(long imprintId) {
		this.imprintId = imprintId;
	}

	public synchronized void setProductInfo(Product productInfo) {
		this.productInfo = productInfo;
		// The client builds nothing from its own copy here, but both must hold the same product;
		// the lock keeps the pair consistent.
		client.setProductInfo(productInfo);
	}

	public Product getProductInfo() {
		return productInfo;
	}

	public int refresh(Product product) {
		setProductInfo(product);
		// Always succeeds; only the product is replaced and a held license is kept.
		return 0;
	}

	public void setHost(String host) {
		client.setHost(host);
	}

	public void setPort(int port) {
		client.setPort(port);
	}

	public void setBackup(String backupHost, int backupPort) {
		client.setBackup(backupHost, backupPort);
	}

	public synchronized void setCoUserName(String name) {
		userName = name;
	}

	public synchronized void setCoHostName(String name) {
		coHostName = name;
	}

	public synchronized String getCoUserName() {
		return userName;
	}

	public synchronized String getCoHostName() {
		return coHostName;
	}

	public void setReAcquireable(boolean setting) {
		reAcquireable = setting;
	}

	public boolean isReAcquireable() {
		return reAcquireable;
	}

	public synchronized int checkout() {
		// A held license is not asked for again; a failure clears the flag so finish closes the
		// connection.
		int rc = licensed ? 0 : request(CHECKOUT, null);
		licensed = rc == 0;
		return finish(rc);
	}

	public synchronized int borrow(long imprintId, String coHostName) {
		setImprintId(imprintId);
		if (coHostName != null) {
			setCoHostName(coHostName);
		}
		// Uses the lease due of the last successful borrow, which is 0 on a new object or after
		// resetBorrowingInfo.
		return borrow(borrowingLimit);
	}

	public synchronized int borrow(long leaseDue) {
		// On failure the borrowing fields and the licensed flag stay as they were.
		int rc = request(BORROW, Long.toString(leaseDue));
		if (rc == 0) {
			licensed = true;
			borrowingType = 1;
			borrowingLimit = leaseDue;
			// The start time is what getBorrowingLeft counts from.
			borrowedAt = System.currentTimeMillis();
		}
		return finish(rc);
	}

	/**
	 * Tells the server that the license is still in use; when it is lost, the listeners are told
	 * with its error code, and a re-acquireable license is checked out again.
	 */
	public synchronized int heartbeat() {
		if (!licensed) {
			// Without a held license a heartbeat acts as a first checkout.
			return checkout();
		}
		int rc = request(HEARTBEAT, Long.toString(licenseId));
		if (rc != 0) {
			licensed = false;
			// finish runs with the flag already cleared, so it stores the code and closes the
			// connection before listeners are told.
			finish(rc);
			fireEvent(rc, 0);
			if (reAcquireable) {
				// The next request reconnects because the connection was closed, and its result
				// replaces the heartbeat's error code.
				rc = checkout();
			}
		}
		return rc;
	}

	public synchronized int checkin() {
		int rc = 0;
		if (licensed) {
			rc = request(CHECKIN, Long.toString(licenseId));
			// The flag is cleared even when the server refuses, so the connection is closed in any
			// case; without a held license checkin returns 0.
			licensed = false;
		}
		return finish(rc);
	}

	public int getBorrowingType() {
		return borrowingType;
	}

	public long getBorrowingLimit() {
		return borrowingLimit;
	}

	public long getBorrowingLeft() {
		// Example: limit 3,600,000 ms borrowed 1,000,000 ms ago gives 2,600,000; once the limit
		// has passed, or if nothing was borrowed, the result is 0.
		return Math.max(0, borrowingLimit - (System.currentTimeMillis() - borrowedAt));
	}

	public void resetBorrowingInfo() {
		borrowingType = 0;
		borrowingLimit = 0;
		borrowedAt = 0;
	}

	public int getErrorCode() {
		return lastErrorCode;
	}

	public String getErrorMessage() {
		// The server's own text is preferred; otherwise a text is looked up by code.
		String message = lastMessage != null ? lastMessage : ErrorTextHelper.getErrorText(lastErrorCode);
		String address = client.getServerAddress();
		// Example: message "no seats", no address and code 5 give "no seats(5)".
		return message + "(" + (address != null ? address + "," : "") + lastErrorCode + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Sends one request, connecting first when needed; a server refusal is kept with its message.
	 */
	private int request(String command, String arg) {
		String product = productInfo.getProduct();
		String version = productInfo.getVersion();
		lastMessage = null;
		if (product == null || product.length() == 0 || version == null || version.length() == 0) {
			// Code 4 is returned before any connection is made; lastMessage was reset first so an
			// older server text is not shown.
			return 4;
		}
		StringBuffer line = new StringBuffer(command).append(' ').append(product);
		if (productInfo.getSku() != null) {
			// Example: product "X" with SKU "7" is sent as "X_7".
			line.append('_').append(productInfo.getSku());
		}
		line.append(' ').append(version).append(' ').append(userName).append(' ').append(coHostName);
		line.append(' ').append(imprintId);
		if (arg != null) {
			line.append(' ').append(arg);
		}
		int rc = 0;
		if (!client.isConnected()) {
			// Connects only when not yet connected, and the connected flag follows the result.
			rc = client.connectWithFallback();
			client.setConnected(rc == 0);
		}
		if (rc == 0) {
			rc = client.sendRequest(line.toString());
		}
		if (rc == 0) {
			String response = client.getResponse().trim();
			int space = response.indexOf(' ');
			String rest = space < 0 ? "" : response.substring(space + 1).trim(); //$NON-NLS-1$
			// A reply without a space is the code alone; "0 1234" gives code 0 and license id
			// 1234, "7 seat limit" gives code 7 and the message "seat limit".
			rc = Transformer.parseInt(space < 0 ? response : response.substring(0, space), 12);
			if (rc == 0) {
				licenseId = Transformer.parseLong(rest);
			} else if (rest.length() > 0) {
				lastMessage = rest;
			}
		}
		return rc;
	}

	/**
	 * Keeps the result, and closes the connection when no license is held.
	 */
	private int finish(int rc) {
		// The code is stored on success too, so getErrorCode reads 0 after a good call.
		lastErrorCode = rc;
		if (!licensed) {
			client.closeConnection();
		}
		return rc;
	}
}
