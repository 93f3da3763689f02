package com.tormevo.sanctuary.lm.ui;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.Registrant;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.lm.mgr.Serial;

import java.io.File;
import java.util.Vector;

/**
 * What the registration dialog works on: the license manager, the calling product, the serial
 * numbers offered and the result of the last registration.
 */
public class SanctuaryState {

	/**
	 * Whether finishing the registration saves the license store.
	 */
	public boolean saveData;

	/**
	 * Whether the last registration succeeded.
	 */
	public boolean registered;

	/**
	 * One entry for each license that the last registration imported.
	 */
	public Vector importedSlips = new Vector();

	private final SanctLicenseManager manager;
	private final int callerId;
	private final int callerSku;
	private String unregisteredSerial;
	private boolean existingMember;
	private int registrationMethod;
	private int lastErrorCode;
	private String lastError = ""; //$NON-NLS-1$

	/**
	 * For a new registration, where no product calls. The serials offered are shown by the dialog
	 * itself.
	 */
	public SanctuaryState(SanctLicenseManager manager, SerialNumber[] serials) {
		// -1 for both means no calling product. The license fallback in getHostProduct needs a
		// positive id, so it is never taken.
		this(manager, -1, -1, serials);
	}

	public SanctuaryState(SanctLicenseManager manager, int callerId, int callerSku, SerialNumber[] serials) {
		this.manager = manager;
		this.callerId = callerId;
		this.callerSku = callerSku;
	}

	public int getCallerId() {
		return callerId;
	}

	public int getCallerSku() {
		return callerSku;
	}

	/**
	 * @return the registration key that the vendor binds the licenses to
	 */
	public int getSessionCode() {
		try {
			// The registration key is preferred; when the manager cannot give one, the session id
			// is used instead.
			return manager.getRegistrationKey();
		} catch (SanctException e) {
			return manager.getSessionId();
		}
	}

	/**
	 * @return the title of the calling product, or a default when it is not known
	 */
	public String getPackageName() {
		String name = getHostProductName();
		// A null or empty title falls back to the DefaultPackageName text.
		return name == null || name.length() == 0 ? Messages.getString("DefaultPackageName") : name; //$NON-NLS-1$
	}

	/**
	 * @return the title of the calling product, or null when it is not known
	 */
	public String getHostProductName() {
		Product product = getHostProduct();
		return product == null ? null : product.getTitle();
	}

	/**
	 * @return whether the calling product holds a license that is neither temporary nor unregistered
	 */
	public boolean isHostProductRegistered() {
		Product product = getHostProduct();
		return product != null && !product.isTemporary() && !product.isNaggy();
	}

	/**
	 * @return the calling product; without a SKU, a license of its product id, temporary ones last
	 */
	private Product getHostProduct() {
		Product product = manager.getProductInfo(callerId, callerSku);
		// The fallback applies only with a known product id and no SKU. The second lookup runs
		// only when the first finds nothing, and the first license found is taken.
		if (product == null && callerId > 0 && callerSku < 0) {
			Product[] products = manager.getProductInfoSet(callerId, false);
			if (products.length == 0) {
				products = manager.getProductInfoSet(callerId, true);
			}
			if (products.length > 0) {
				product = products[0];
			}
		}
		return product;
	}

	/**
	 * @return whether the serial number is one of the calling product
	 */
	public boolean isSerialForProduct(String serial) {
		try {
			// The serial is upper-cased so that lower-case input parses. A null or unparseable
			// serial ends up here as a RuntimeException and counts as not for this product.
			SerialNumber sn = new Serial(serial.toUpperCase());
			return sn.getHostProductId() == callerId && sn.getHostSkuId() == callerSku;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * @return 0 when the serial number can be registered, 5 when it is not a serial number, 7 when
	 *         it is registered already, else the error that the manager holds against it
	 */
	public int getSerialStatus(String serial) {
		// The serial must not be null; unlike isSerialForProduct, nothing here catches that.
		String sn = serial.toUpperCase();
		if (!manager.isSerialValid(sn)) {
			return 5;
		}
		SerialNumber[] registeredSerials = manager.getRegisteredSerialSet();
		for (int i = 0; i < registeredSerials.length; i++) {
			// The comparison is exact against the upper-cased input.
			if (registeredSerials[i].getSerial().equals(sn)) {
				return 7;
			}
		}
		return manager.getSerialError(sn);
	}

	public Registrant getUserInfo() {
		return manager.getUserInfo();
	}

	public void setUserInfo(Registrant user) {
		manager.setUserInfo(user);
	}

	public void setExistingMember(boolean existingMember) {
		this.existingMember = existingMember;
	}

	public void setRegistrationMethod(int method) {
		registrationMethod = method;
	}

	public void setUnregisteredSerial(String serial) {
		unregisteredSerial = serial;
	}

	/**
	 * Registers the serial number online for the user (uid, pw and em of the user info).
	 * 
	 * @return whether the service registered it and its license was imported
	 */
	public boolean doRegister() {
		Registrant user = manager.getUserInfo();
		// A null response means success with nothing returned. Otherwise element 0 is an Integer
		// code and element 1 a text: the error text, or on success an imported license.
		Vector response = manager.registerLocal(unregisteredSerial, null, user.getValue("uid"), user.getValue("pw"), //$NON-NLS-1$ //$NON-NLS-2$
				user.getValue("em"), null, null, null, null); //$NON-NLS-1$
		// Cleared on every attempt, so it holds only the result of the last one.
		importedSlips.clear();
		if (response == null) {
			lastErrorCode = 0;
			lastError = ""; //$NON-NLS-1$
		} else {
			lastErrorCode = ((Integer) response.elementAt(0)).intValue();
			lastError = (String) response.elementAt(1);
		}
		registered = lastErrorCode == 0;
		if (registered) {
			if (response != null) {
				importedSlips.add(lastError);
			}
			// This method sets saveData but never clears it.
			saveData = true;
		}
		return registered;
	}

	public int getLastErrorCode() {
		return lastErrorCode;
	}

	public String getLastError() {
		return lastError;
	}

	/**
	 * Imports an activation file by hand.
	 */
	public void importSlip(File file) throws SanctException {
		manager.importSlip(file, false);
	}
}
