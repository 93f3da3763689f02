/*
 * Base for installer panels that build their Swing controls once. setupUI stores the proxy on
 * every call but runs initialize, then createControls, only the first time, and caches
 * createControls' answer as the show flag. panelIsDisplayed passes the stored proxy to
 * doAfterDisplay. validPath is a shared check for absolute paths on the running platform.
 */
package com.lanronia.talon.install;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.io.File;

abstract public class AbstractPanel extends CustomCodePanel {


	private static final long serialVersionUID = 1900836935485817408L;
	private boolean initialized = false;
	private boolean shouldShow = true;
	protected CustomCodePanelProxy setupUIProxy;
	protected static final String[] INVALID_PATH_CHARS = {"\\","/",":","*","?","\"","<",">","|"};
	/**
	 * Null or empty fails. On Windows a valid path looks like "C:\Temp": drive letter, colon,
	 * backslash, no later colon and no "/". Elsewhere it must start with "/" and hold no colon or
	 * backslash.
	 */
	protected boolean validPath(String textPath) {
		// check invalid characters, except : char which allowed on win for c:... and location
		if ((textPath==null)||(textPath.length() == 0))
			return false;
		
		for (String c:INVALID_PATH_CHARS) {
			if (!c.equals(File.separator)){
				if (c.equals(":")) {
					// for win : only as drive separator, for unix : not allowed
					if (File.separatorChar == '\\') {
						// Searching from index 2 lets the drive colon at index 1 pass.
						if (textPath.indexOf(c,2)>0)
							return false;
					}
					else {
						if (textPath.contains(c))
							return false;
					}
				}
				else {
				if (textPath.contains(c))
					return false;
				}
			}
		}
		if (File.separatorChar == '\\') {
			if ((textPath.length()<=2)||(!Character.isLetter(textPath.charAt(0)))||(!(textPath.charAt(1)==':')||!(textPath.charAt(2)=='\\')))
				return false;
		}
		else {
			if (!(textPath.charAt(0)==File.separatorChar))
				return false;
		}
		return true;
	}
	abstract boolean createControls(CustomCodePanelProxy setupUIProxy);
	abstract void initialize(CustomCodePanelProxy setupUIProxy);
	final public boolean setupUI(CustomCodePanelProxy setupUIProxy) {
		this.setupUIProxy = setupUIProxy;
		if (!this.initialized) {
			this.initialize(setupUIProxy);
			this.shouldShow = this.createControls(setupUIProxy);
			this.initialized = true;
		}
		return this.shouldShow;
	}
	public void panelIsDisplayed() {
		super.panelIsDisplayed();
		if (this.setupUIProxy != null)
			this.doAfterDisplay(setupUIProxy);
	}
	abstract void doAfterDisplay(CustomCodePanelProxy setupUIProxy);
}
