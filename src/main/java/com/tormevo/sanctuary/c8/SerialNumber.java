/*
 * Read-only serial: text, host product and SKU ids, trial flag.
 */
package com.tormevo.sanctuary.c8;

/**
 * A product serial number.
 */
public interface SerialNumber {
	public String getSerial();

	public int getHostProductId();

	public int getHostSkuId();

	public boolean isTrial();
}
