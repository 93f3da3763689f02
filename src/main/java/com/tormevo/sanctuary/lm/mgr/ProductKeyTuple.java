package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.srs.v8.common.PiKey;

/**
 * The key of a product timer; the same key as PiKey.
 */
public class ProductKeyTuple extends PiKey {

	public ProductKeyTuple(int productId, int skuId, String randomKey) {
		// Adds no fields or methods, so it compares and hashes as PiKey does.
		super(productId, skuId, randomKey);
	}
}
