package com.tormevo.sanctuary.el.flexlm;

import com.macrovision.flexlm.ClientCredentials;

import java.net.InetAddress;

/**
 * The user and host that a FlexLM checkout is made for; the running user and this machine when not
 * given.
 */
public class UserHostCredentials extends ClientCredentials {

	public UserHostCredentials(String userName, String hostName) {
		// A null user means the running user, and a null host means this machine.
		super(userName != null ? userName : System.getProperty("user.name"), //$NON-NLS-1$
				hostName != null ? hostName : localHostName());
	}

	private static String localHostName() {
		try {
			// Any failure to name this machine, such as an unknown host or a security refusal,
			// falls back to "localhost".
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost"; //$NON-NLS-1$
		}
	}
}
