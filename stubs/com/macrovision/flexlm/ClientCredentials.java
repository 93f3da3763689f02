/*
 * Stand-in for the FlexLM client API's credentials type, which a License takes: the user and host
 * that a checkout is made for. The License keeps its status here: 0 while a license is held, else
 * the major code of the last refusal (or -1 when nothing was asked yet).
 */
package com.macrovision.flexlm;

public abstract class ClientCredentials {

	private final String userName;

	private final String hostName;

	private int status = -1;

	protected ClientCredentials(String userName, String hostName) {
		this.userName = userName;
		this.hostName = hostName;
	}

	public String getUserName() {
		return userName;
	}

	public String getHostName() {
		return hostName;
	}

	public int checkStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}
}
