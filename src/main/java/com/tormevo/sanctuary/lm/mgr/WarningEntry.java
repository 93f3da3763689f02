package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctWarning;

/**
 * A warning of the license manager: the exception met and its level.
 */
public class WarningEntry implements SanctWarning {

	private final SanctException exception;

	private final int warningLevel;

	/**
	 * The exception must not be null, since toString reads its message.
	 */
	public WarningEntry(SanctException exception, int warningLevel) {
		this.exception = exception;
		this.warningLevel = warningLevel;
	}

	public int getWarningLevel() {
		return warningLevel;
	}

	public String toString() {
		return exception.getMessage();
	}
}
