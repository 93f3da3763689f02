package com.tormevo.sanctuary.srs.v8.common;

import com.tormevo.sanctuary.c8.ProductKey;

/**
 * The key of a product license: product id, SKU id and random key. Keys with the same three values
 * are equal, whatever their class.
 */
public class PiKey implements ProductKey {

	private int productId;

	private int skuId;

	private String randomKey;

	/**
	 * The fields start as 0, 0 and null until set is called.
	 */
	public PiKey() {
	}

	public PiKey(int productId, int skuId, String randomKey) {
		set(productId, skuId, randomKey);
	}

	/**
	 * Reuses this key for a look-up.
	 */
	public PiKey set(int productId, int skuId, String randomKey) {
		// This changes equals and hashCode, so a key must not be changed while it sits in a hash
		// map or set.
		this.productId = productId;
		this.skuId = skuId;
		this.randomKey = randomKey;
		return this;
	}

	public boolean equals(Object obj) {
		// instanceof lets any subclass compare by these three fields.
		if (!(obj instanceof PiKey)) {
			return false;
		}
		PiKey other = (PiKey) obj;
		return productId == other.productId && skuId == other.skuId
				&& (randomKey == null ? other.randomKey == null : randomKey.equals(other.randomKey));
	}

	public int hashCode() {
		// Uses the same three fields as equals. Product 1 and SKU 2 give (1*31+2)*31 = 1023, plus
		// the hash of the random key. Overflow wraps.
		return (productId * 31 + skuId) * 31 + (randomKey == null ? 0 : randomKey.hashCode());
	}
}
