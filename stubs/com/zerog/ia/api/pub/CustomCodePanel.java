// Stand-in for the installer host's API: the base of a panel that the host shows in its wizard.
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

public abstract class CustomCodePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds the panel; false asks the host to skip it.
	 */
	public abstract boolean setupUI(CustomCodePanelProxy proxy);

	/**
	 * Called by the host each time the panel is shown.
	 */
	public void panelIsDisplayed() {
	}

	/**
	 * Called by the host before it leaves the panel with Next; false keeps the panel.
	 */
	public boolean okToContinue() {
		return true;
	}

	public abstract String getTitle();
}
