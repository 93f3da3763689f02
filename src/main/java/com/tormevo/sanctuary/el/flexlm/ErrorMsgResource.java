package com.tormevo.sanctuary.el.flexlm;

import com.tormevo.sanctuary.el.resources.ErrorMessageBundle;

/**
 * The texts of the FlexLM error codes, keyed by the code without its sign. Codes without a text
 * here get the text of the code FlexlmLicense maps them to.
 */
public class ErrorMsgResource extends ErrorMessageBundle {

	/**
	 * Keys are strings because getMessage looks up Integer.toString(code). Callers must drop the
	 * code's sign first. Codes not listed give null.
	 */
	private static final Object[][] CONTENTS = {
		{ "1", "The license file could not be found." }, //$NON-NLS-1$
		{ "2", "The license file or server address is not valid." }, //$NON-NLS-1$
		{ "4", "All licenses of the feature are in use." }, //$NON-NLS-1$
		{ "5", "The feature is not licensed in the license file or on the server." }, //$NON-NLS-1$
		{ "14", "The license server host is unknown." }, //$NON-NLS-1$
		{ "15", "The license server could not be reached." }, //$NON-NLS-1$
	};

	protected Object[][] getContents() {
		return CONTENTS;
	}
}
