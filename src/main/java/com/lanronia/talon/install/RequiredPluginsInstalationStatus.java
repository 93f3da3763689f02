/*
 * Values returned by EclipseTester.getEmfInstalationStatus; only EMF_INSTALLED_OK clears
 * $INSTALL_EMF$.
 */
package com.lanronia.talon.install;

public enum RequiredPluginsInstalationStatus {
	UNIDENTIFIED,
	EMF_INSTALLED_OK;
}
