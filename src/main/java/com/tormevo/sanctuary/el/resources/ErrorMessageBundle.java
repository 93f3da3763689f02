package com.tormevo.sanctuary.el.resources;

import java.util.ListResourceBundle;

/**
 * A bundle of the texts of a license server's error codes, keyed by the code's number.
 */
public abstract class ErrorMessageBundle extends ListResourceBundle {

	/**
	 * @return the text of the error code, or null when the bundle has none
	 */
	public String getMessage(int code) {
		// handleGetObject searches only this bundle, not its parents. A missing or non-string
		// value gives null.
		Object message = handleGetObject(Integer.toString(code));
		return message instanceof String ? (String) message : null;
	}
}
