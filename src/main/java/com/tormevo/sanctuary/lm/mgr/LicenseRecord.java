package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.util.Transformer;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * The usage record of one product license, kept in the license store: product id, SKU id, random
 * key, first and last use, last update and the note of an expiry. The values are string
 * attributes, written and read back as they are.
 */
public class LicenseRecord {

	private static final String PRODUCT_ID = "pid"; //$NON-NLS-1$
	private static final String SKU_ID = "sku"; //$NON-NLS-1$
	private static final String RANDOM_KEY = "rndkey"; //$NON-NLS-1$
	private static final String FIRST_USED = "first"; //$NON-NLS-1$
	private static final String LAST_USED = "last"; //$NON-NLS-1$
	private static final String LAST_UPDATE = "update"; //$NON-NLS-1$
	private static final String STATUS_NOTE = "xprd"; //$NON-NLS-1$

	/**
	 * Sorted by key; attributeIterator gives the keys in this order.
	 */
	private final TreeMap attributes;

	private OrderedProductInfo productInfo;

	/**
	 * A record read back from the license store.
	 */
	public LicenseRecord(TreeMap attributes) {
		// The map is kept as given, so later changes to it by the caller show in the record.
		this.attributes = attributes;
	}

	public LicenseRecord(int productId, int skuId, long firstUsed, long lastUsed, long lastUpdate, String randomKey) {
		attributes = new TreeMap();
		setAttribute(PRODUCT_ID, Integer.toString(productId));
		setAttribute(SKU_ID, Integer.toString(skuId));
		setAttribute(RANDOM_KEY, randomKey);
		setFirstUsed(firstUsed);
		setLastUsed(lastUsed);
		setLastUpdate(lastUpdate);
	}

	private synchronized void setAttribute(String key, String value) {
		// Null values are not stored. A null random key leaves no rndkey attribute, and an
		// existing value stays.
		if (value != null) {
			attributes.put(key, value);
		}
	}

	public synchronized String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	public synchronized int attributeCount() {
		return attributes.size();
	}

	public synchronized Iterator attributeIterator() {
		// Iterates a copy, so the record may change while the caller iterates.
		return new TreeMap(attributes).keySet().iterator();
	}

	public int getProductId() {
		return Transformer.parseInt(getAttribute(PRODUCT_ID));
	}

	public int getSkuId() {
		return Transformer.parseInt(getAttribute(SKU_ID));
	}

	public String getRandomKey() {
		return getAttribute(RANDOM_KEY);
	}

	public long getFirstUsed() {
		return Transformer.parseLong(getAttribute(FIRST_USED));
	}

	public void setFirstUsed(long time) {
		setAttribute(FIRST_USED, Long.toString(time));
	}

	public long getLastUsed() {
		return Transformer.parseLong(getAttribute(LAST_USED));
	}

	public void setLastUsed(long time) {
		setAttribute(LAST_USED, Long.toString(time));
	}

	public long getLastUpdate() {
		return Transformer.parseLong(getAttribute(LAST_UPDATE));
	}

	public void setLastUpdate(long time) {
		setAttribute(LAST_UPDATE, Long.toString(time));
	}

	/**
	 * @return the expiry mark of the product, null when it has not expired
	 */
	public String getStatusNote() {
		return getAttribute(STATUS_NOTE);
	}

	/**
	 * The product's time has run out: its expiry mark is kept in the record, so that the product
	 * stays expired when it is loaded again.
	 */
	public synchronized void resetTimer() {
		// The product's own xprd custom attribute is kept; "Yes" is used when no product is
		// attached or it has none.
		String note = productInfo != null ? productInfo.getCustomAttributeValue(STATUS_NOTE) : null;
		setAttribute(STATUS_NOTE, note != null ? note : "Yes"); //$NON-NLS-1$
	}

	public synchronized void attachTo(OrderedProductInfo pi) {
		productInfo = pi;
	}

	public synchronized OrderedProductInfo getProductInfo() {
		return productInfo;
	}

	/**
	 * Detaches the record from its product, which has been replaced.
	 */
	public synchronized void release() {
		// Only the link is dropped; the attributes stay, expiry mark included.
		productInfo = null;
	}
}
