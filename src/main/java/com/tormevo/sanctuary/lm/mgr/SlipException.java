package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.SanctException;

import java.text.MessageFormat;

/**
 * A license manager error; its text is "SlipException.&lt;code&gt;" of the messages bundle, with
 * the parameters in place of {0}, {1}...
 */
public class SlipException extends SanctException {

	private static final long serialVersionUID = 1L;

	/**
	 * With no parameters the bundle text is still parsed by MessageFormat, so its quotes and
	 * braces follow MessageFormat rules.
	 */
	public SlipException(int code) {
		this(code, new Object[0]);
	}

	public SlipException(int code, Object param) {
		this(code, new Object[] { param });
	}

	public SlipException(int code, Object[] params) {
		// The key is "SlipException." followed by the code, so every code thrown needs its own
		// bundle entry.
		super(code, MessageFormat.format(Messages.getString("SlipException." + code), params)); //$NON-NLS-1$
	}

	/**
	 * The flag marks an error that ended the whole load; the text is the same.
	 */
	public SlipException(int code, Object[] params, boolean loadFailed) {
		this(code, params);
	}
}
