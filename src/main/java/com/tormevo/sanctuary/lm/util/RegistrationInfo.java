/*
 * Holds four organisation details for an online registration: organisation name, contact name,
 * country and a database information URL. All are set once by the constructor, which checks none
 * of them, and are only read back through getters.
 */
package com.tormevo.sanctuary.lm.util;

/**
 * The optional organisation details sent with an online registration.
 */
public class RegistrationInfo {

	private final String orgName;
	private final String contactName;
	private final String country;
	private final String dbInfoURL;

	public RegistrationInfo(String orgName, String contactName, String country, String dbInfoURL) {
		this.orgName = orgName;
		this.contactName = contactName;
		this.country = country;
		this.dbInfoURL = dbInfoURL;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getContactName() {
		return contactName;
	}

	public String getCountry() {
		return country;
	}

	public String getDbInfoURL() {
		return dbInfoURL;
	}
}
