package com.tormevo.sanctuary.lm.util;

/**
 * Shared texts of the license store.
 */
public class Data {

	/** The message of the IOException thrown when the license store cannot be read back. */
	public static final String CORRUPTED_FILE = "The license file is corrupted"; //$NON-NLS-1$

	/**
	 * Constants only; not instantiated.
	 */
	private Data() {
	}
}
