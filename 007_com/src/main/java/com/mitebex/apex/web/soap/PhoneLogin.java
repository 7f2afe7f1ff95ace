/*
 * Carries a phone login as a flag plus two strings. The flag is stored apart from the login text
 * and nothing here ties them together, so the flag can be true with a null login, or false with
 * one set.
 */
package com.mitebex.apex.web.soap;

/**
 * The phone login of a user, as shown in the detailed user.
 */
public class PhoneLogin {
	boolean hasPhoneLogin;
	String phoneLogin;
	String phonePassword;

	public PhoneLogin() {
	}

	public boolean isHasPhoneLogin() {
		return hasPhoneLogin;
	}

	public void setHasPhoneLogin(boolean hasPhoneLogin) {
		this.hasPhoneLogin = hasPhoneLogin;
	}

	public String getPhoneLogin() {
		return phoneLogin;
	}

	public void setPhoneLogin(String phoneLogin) {
		this.phoneLogin = phoneLogin;
	}

	public String getPhonePassword() {
		return phonePassword;
	}

	public void setPhonePassword(String phonePassword) {
		this.phonePassword = phonePassword;
	}
}
