// Stand-in for the installer host's API: the proxy a custom code action gets from the host.
package com.zerog.ia.api.pub;

/**
 * Shares the variable map and services of CustomCodePanelProxy, so one host object serves the
 * actions and the panels.
 */
public class InstallerProxy extends CustomCodePanelProxy {

	public InstallerProxy(GUIAccess gui) {
		super(gui);
	}
}
