package com.tormevo.sanctuary.lm.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a URL in the user's default web browser.
 */
public class BrowserLauncher {

	private BrowserLauncher() {
	}

	/**
	 * @throws IOException
	 *             when the URL is malformed or no browser can be started
	 */
	public static void openURL(String url) throws IOException {
		URI uri;
		try {
			// The URL is checked as a URI before either path runs, so a malformed URL fails the
			// same way on both.
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new IOException(e.getMessage());
		}
		// Desktop is not supported when headless, or BROWSE may be missing; the platform command
		// below is then used.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(uri);
			return;
		}
		String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		String[] command;
		if (os.indexOf("windows") > -1) { //$NON-NLS-1$
			command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url }; //$NON-NLS-1$ //$NON-NLS-2$
		} else if (os.indexOf("mac os") > -1) { //$NON-NLS-1$
			command = new String[] { "open", url }; //$NON-NLS-1$
		} else {
			command = new String[] { "xdg-open", url }; //$NON-NLS-1$
		}
		// exec does not wait. A command that is not found throws IOException; one that starts and
		// then fails is not reported.
		Runtime.getRuntime().exec(command);
	}
}
