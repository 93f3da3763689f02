package com.tormevo.sanctuary.c8;

/**
 * Told of the changes of the license manager's products and serial numbers. The event is 1 when
 * one was added and 2 when one was removed.
 */
public interface IProductChangeListener {
	public void handleEvent(int event, Product pi);

	public void handleEvent(int event, SerialNumber sn);

	/**
	 * Called after a slip is imported. No product or serial is passed.
	 */
	public void handleEventSlipImported();
}
