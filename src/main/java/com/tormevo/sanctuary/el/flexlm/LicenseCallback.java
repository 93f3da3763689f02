package com.tormevo.sanctuary.el.flexlm;

import com.macrovision.flexlm.CheckoutCallback;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.tormevo.sanctuary.lm.logging.Log;

/**
 * Logs the checkouts that the FlexLM server refused.
 */
public class LicenseCallback implements CheckoutCallback {

	/**
	 * The log line reads "feature: message (major,minor)".
	 */
	public void checkoutRefused(FeatureSpecifier feature, FlexlmException refusal) {
		Log.logWarning(feature.getName() + ": " + refusal.getMessage() //$NON-NLS-1$
				+ " (" + refusal.getMajor() + "," + refusal.getMinor() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
