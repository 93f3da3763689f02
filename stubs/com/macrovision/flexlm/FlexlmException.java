/*
 * Stand-in for the FlexLM client API's exception: a license request that the license server or the
 * license file refused. The major code (negative) says why, the minor code where.
 */
package com.macrovision.flexlm;

public class FlexlmException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int major;

	private final int minor;

	public FlexlmException(int major, int minor, String message) {
		super(message);
		this.major = major;
		this.minor = minor;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
}
