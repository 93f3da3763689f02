/*
 * Stand-in for the FlexLM client API's feature specifier: the name and version of the licensed
 * feature that a License requests.
 */
package com.macrovision.flexlm;

public class FeatureSpecifier {

	private final String name;

	private final String version;

	public FeatureSpecifier(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
