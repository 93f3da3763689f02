package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.lm.util.Data;
import com.tormevo.sanctuary.util.Transformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The borrowing details of a floating license: when it was issued, last checked, for how long it is
 * valid, to whom and in which slot. The values are string attributes, saved as a properties file in
 * the info directory, named from the full id, with a checksum seeded from the session.
 */
public class LicenseBorrower {

	private static final String ISSUE_TIME = "issue"; //$NON-NLS-1$
	private static final String CHECK_SEED = "seed"; //$NON-NLS-1$
	private static final String VALID_DURATION = "valid"; //$NON-NLS-1$
	private static final String USER_NAME = "user"; //$NON-NLS-1$
	private static final String LICENSE_ID = "lid"; //$NON-NLS-1$
	private static final String MACHINE_SLOT = "slot"; //$NON-NLS-1$
	private static final String CHECKSUM = "check"; //$NON-NLS-1$

	private final String fullId;

	private final int sessionId;

	private final Properties attributes = new Properties();

	public LicenseBorrower(int lserverType, int sessionId, int productId, int skuId, String boundSerial) {
		StringBuffer id = new StringBuffer("brw_"); //$NON-NLS-1$
		// Type 2, session 7, product 1001, SKU 3 and no serial give brw_2_7_1001_3, saved as
		// brw_2_7_1001_3.properties.
		id.append(lserverType).append('_').append(sessionId).append('_').append(productId).append('_').append(skuId);
		if (boundSerial != null) {
			id.append('_').append(boundSerial);
		}
		fullId = id.toString();
		this.sessionId = sessionId;
	}

	public String getFullId() {
		return fullId;
	}

	private File getFile(File dir) {
		return new File(dir, fullId + ".properties"); //$NON-NLS-1$
	}

	private long getLong(String key) {
		return Transformer.parseLong(attributes.getProperty(key));
	}

	private void setLong(String key, long value) {
		attributes.setProperty(key, Long.toString(value));
	}

	public long getIssueTime() {
		return getLong(ISSUE_TIME);
	}

	public void setIssueTime(long time) {
		setLong(ISSUE_TIME, time);
	}

	public long getCheckSeed() {
		return getLong(CHECK_SEED);
	}

	public void setCheckSeed(long time) {
		setLong(CHECK_SEED, time);
	}

	public long getValidDuration() {
		return getLong(VALID_DURATION);
	}

	public void setValidDuration(long millis) {
		setLong(VALID_DURATION, millis);
	}

	public void setUserName(String userName) {
		// A null name keeps any earlier value.
		if (userName != null) {
			attributes.setProperty(USER_NAME, userName);
		}
	}

	public void setLicenseId(long licenseId) {
		setLong(LICENSE_ID, licenseId);
	}

	public void setMachineSlot(long slot) {
		setLong(MACHINE_SLOT, slot);
	}

	private String checksum(Properties details) {
		// Seeded with the session id, so a file saved under another session fails the check.
		int sum = sessionId;
		// Keys are sorted, so the sum does not depend on the order Properties keeps them in.
		for (Object key : new TreeSet<Object>(details.keySet())) {
			// The checksum itself is left out, so the sum of a loaded file matches the one
			// computed before it was stored.
			if (!CHECKSUM.equals(key)) {
				sum = 31 * sum + (key + "=" + details.get(key)).hashCode(); //$NON-NLS-1$
			}
		}
		// Overflow wraps; a negative sum gives eight hex digits, e.g. ffffffff for -1.
		return Integer.toHexString(sum);
	}

	/**
	 * Reads the saved details from the directory.
	 * 
	 * @param mustExist when false, a missing file leaves the details as they are
	 * @throws IOException also when the checksum is missing or does not match
	 */
	public synchronized void loadFrom(File dir, boolean mustExist) throws IOException {
		File file = getFile(dir);
		if (!file.exists()) {
			if (mustExist) {
				throw new FileNotFoundException(file.toString());
			}
			return;
		}
		Properties saved = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			saved.load(in);
		} finally {
			in.close();
		}
		// A missing checksum never equals the computed one, so it fails as well.
		if (!checksum(saved).equals(saved.getProperty(CHECKSUM))) {
			throw new IOException(Data.CORRUPTED_FILE);
		}
		// Merged into the present details: keys not in the file keep their values.
		attributes.putAll(saved);
	}

	public synchronized void save(File dir) throws IOException {
		// Any old checksum is left out of the sum, so saving again replaces it.
		attributes.setProperty(CHECKSUM, checksum(attributes));
		OutputStream out = new FileOutputStream(getFile(dir));
		try {
			attributes.store(out, fullId);
		} finally {
			out.close();
		}
	}

	/**
	 * Notes the present time as the last check, and saves the details when asked.
	 */
	public synchronized void persist(File dir, boolean save) throws IOException {
		// Set before saving, so the checksum covers it; without save, the change stays in memory.
		setCheckSeed(System.currentTimeMillis());
		if (save) {
			save(dir);
		}
	}
}
