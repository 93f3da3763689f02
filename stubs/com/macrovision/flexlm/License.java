/*
 * Stand-in for the FlexLM client API's License, the client side of a FlexLM license server. Being a
 * licence server stand-in it grants nothing: every checkout is refused, and the refusal depends on
 * what was asked. The license path is either a license file or a server address "port@host":
 * - license file missing: major -1; no FEATURE or INCREMENT line for the feature: -5; the feature
 *   is listed: -4 (no license of it is free; the minor code is the line number);
 * - address: bad port -2; unknown host -14; nothing listening there: -15; something listening: -5
 *   (it serves no such feature).
 */
package com.macrovision.flexlm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class License {

	private static final int CONNECT_TIMEOUT = 3000;

	private final FeatureSpecifier feature;

	private final String licensePath;

	private final CheckoutCallback callback;

	private final ClientCredentials credentials;

	private int queueMode = 1;

	public License(FeatureSpecifier feature, String licensePath, CheckoutCallback callback,
			ClientCredentials credentials) throws FlexlmException {
		if (feature == null || feature.getName() == null || feature.getName().length() == 0) {
			throw new FlexlmException(-5, 0, "No feature named");
		}
		if (licensePath == null || licensePath.length() == 0) {
			throw new FlexlmException(-1, 0, "No license file or server given for " + feature.getName());
		}
		this.feature = feature;
		this.licensePath = licensePath;
		this.callback = callback;
		this.credentials = credentials;
	}

	/**
	 * 0 turns off the queuing of refused requests; the stand-in queues nothing in either mode.
	 */
	public void setQueueMode(int mode) {
		queueMode = mode;
	}

	public boolean checkout(int count) throws FlexlmException {
		FlexlmException refusal = refuse(count);
		if (credentials != null) {
			credentials.setStatus(refusal.getMajor());
		}
		if (callback != null) {
			callback.checkoutRefused(feature, refusal);
		}
		throw refusal;
	}

	public void checkin() throws FlexlmException {
		// nothing is ever held
	}

	private FlexlmException refuse(int count) {
		String asked = count + " license(s) of " + feature.getName() + " " + feature.getVersion()
				+ (credentials != null ? " for " + credentials.getUserName() + "@" + credentials.getHostName() : "")
				+ (queueMode != 0 ? " (queued)" : "");
		int at = licensePath.indexOf('@');
		if (at >= 0 && !new File(licensePath).exists()) {
			return refuseAtServer(asked, licensePath.substring(0, at), licensePath.substring(at + 1));
		}
		return refuseInFile(asked, new File(licensePath));
	}

	private FlexlmException refuseAtServer(String asked, String portText, String host) {
		String address = portText + "@" + host;
		int port;
		try {
			port = Integer.parseInt(portText);
		} catch (NumberFormatException e) {
			return new FlexlmException(-2, 0, "Bad server address " + address + " asked for " + asked);
		}
		InetAddress inet;
		try {
			inet = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return new FlexlmException(-14, 0, "Unknown license server host " + address + " asked for " + asked);
		}
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(inet, port), CONNECT_TIMEOUT);
		} catch (IOException e) {
			return new FlexlmException(-15, 0, "No license server at " + address + " for " + asked);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		return new FlexlmException(-5, 0, "The server at " + address + " does not serve " + asked);
	}

	private FlexlmException refuseInFile(String asked, File file) {
		if (!file.isFile()) {
			return new FlexlmException(-1, 0, "License file " + file + " not found for " + asked);
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				int lineNo = 0;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					lineNo++;
					StringTokenizer tokens = new StringTokenizer(line);
					if (tokens.countTokens() >= 2) {
						String keyword = tokens.nextToken();
						if (("FEATURE".equals(keyword) || "INCREMENT".equals(keyword))
								&& feature.getName().equals(tokens.nextToken())) {
							return new FlexlmException(-4, lineNo, "No free license in " + file + " for " + asked);
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return new FlexlmException(-1, 0, "License file " + file + " unreadable for " + asked);
		}
		return new FlexlmException(-5, 0, "License file " + file + " does not list " + asked);
	}
}
