package com.tormevo.sanctuary.c8;

/**
 * The license manager's checked exception. It carries an error code, 0 when only a message was
 * given.
 */
public class SanctException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when the exception is built from a message alone.
	 */
	private int errorCode;

	public SanctException(String message) {
		super(message);
	}

	/**
	 * The message names the code only; SlipException gives the text of each code.
	 */
	public SanctException(int errorCode) {
		// For code 21, for example, the message is "License error 21".
		this(errorCode, "License error " + errorCode); //$NON-NLS-1$
	}

	/**
	 * Protected so that subclasses can supply the text of the code.
	 */
	protected SanctException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
