package com.tormevo.sanctuary.lm.mgr;

import java.io.File;

/**
 * A hook that may change a product license before it is handed out.
 */
public interface ProductInfoOverrider {
	/**
	 * Any change is made to opi itself; nothing is returned.
	 */
	public void overrideProductInfo(File defaultDir, OrderedProductInfo opi);
}
