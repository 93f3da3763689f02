/*
 * Holds the user name, password and email of an online registration, all fixed at construction;
 * RegistrationClient.send adds each one that is not null to the posted properties.
 */
package com.tormevo.sanctuary.srs.v8.common;

/**
 * The member account that an online registration is made for.
 */
public class RegistrationRequest {

	private final String userName;
	private final String password;
	private final String email;

	public RegistrationRequest(String userName, String password, String email) {
		this.userName = userName;
		this.password = password;
		this.email = email;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getEmail() {
		return email;
	}
}
