package com.tormevo.sanctuary.c8;

/**
 * A problem met while the licenses were loaded that did not stop the load.
 */
public interface SanctWarning {
	/**
	 * @return 1 for a file that could not be imported, 2 for a high-risk problem
	 */
	public int getWarningLevel();
}
