package com.tormevo.sanctuary.c8;

/**
 * One license configuration of a top level product.
 */
public interface IProductConfigurationItem {
	/**
	 * Tells whether this configuration is skuless.
	 */
	public boolean isSkuless();
}
