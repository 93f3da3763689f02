package com.tormevo.sanctuary.lm.mgr;

/**
 **************************************************************************************************
 * An error of an eSlip renewal, held by the response under a key: the serial number of the
 * license it concerns, or "global" for the whole request.
 */

public class SlipRenewalError extends Exception
{
	private final int    errorCode;
	private final String key;

	/**
	 * @param cause     the exception that caused the error, or null
	 * @param message   the text shown for the error
	 * @param errorCode the RegData error code
	 * @param key       the serial number or "global"
	 */
	public SlipRenewalError( Exception cause, String message, int errorCode, String key )
	{
		// A null cause is accepted; getCause then returns null.
		super( message, cause );
		// The code and key are fixed at construction and never change afterwards.
		this.errorCode = errorCode;
		this.key = key;
	}

	public int getErrorCode() { return errorCode; }

	public String getKey() { return key; }
}
