/*
 * Holds a phone login and password as plain strings, read and written only through the accessors,
 * with nothing masking or transforming them.
 */
package com.mitebex.apex.web.soap;

/**
 * The phone login and password of a user.
 */
public class SoapPhoneCredentials {
	String login;
	String password;

	public SoapPhoneCredentials() {
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
