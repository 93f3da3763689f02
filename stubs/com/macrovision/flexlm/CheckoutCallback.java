/*
 * Stand-in for the FlexLM client API's callback type, which a License takes: it is told of each
 * refused checkout.
 */
package com.macrovision.flexlm;

public interface CheckoutCallback {
	public void checkoutRefused(FeatureSpecifier feature, FlexlmException refusal);
}
