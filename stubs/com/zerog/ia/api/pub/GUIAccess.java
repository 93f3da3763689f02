// Stand-in for the installer host's API: the host's wizard controls, handed to panels as a service.
package com.zerog.ia.api.pub;

public interface GUIAccess {

	void setNextButtonEnabled(boolean enabled);
}
