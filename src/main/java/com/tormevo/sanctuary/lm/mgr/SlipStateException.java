package com.tormevo.sanctuary.lm.mgr;

/**
 * The license store could not be written.
 */
public class SlipStateException extends SlipException {

	private static final long serialVersionUID = 1L;

	/**
	 * The code picks the SlipException.<code> text, just as for SlipException.
	 */
	public SlipStateException(int code) {
		super(code);
	}

	public SlipStateException(int code, Object param) {
		super(code, param);
	}
}
