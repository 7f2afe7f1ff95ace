/*
 * Holds a phone login and phone password sent over SOAP, plus a flag saying whether a phone login
 * is present. validate is the entry point: it runs the login check and then the password check,
 * and returns the first failing status, or null when both pass.
 */
package com.mitebex.apex.web.soap;

public class SoapPhoneLogin {
	protected boolean hasPhoneLogin = false;
	protected String phoneLogin = "";
	protected String phonePassword = "";
	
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

	/**
	 * The login is checked first, so a request with both fields bad reports PHONE_LOGIN_INVALID. A
	 * null result means both fields passed.
	 */
	public SoapReturnStatus validate() {
		if (!checkValidPhone()) {
			return SoapReturnStatus.PHONE_LOGIN_INVALID;
		}
		if (!checkPhonePasswordValid()) {
			return SoapReturnStatus.PHONE_PASSWORD_INVALID;
		}
		
		return null;
		
	}
	
	private boolean checkValidPhone() {
		if (phoneLogin == null) {
			return false;
		}
		if (phoneLogin.length() == 0) {
			return false;
		}
		// Accepts 1 to 30 characters, all digits: "12345" passes, while "12a45" fails the regex.
		// The password check below applies the same rule.
		if (phoneLogin.matches("[0-9]+")==false||phoneLogin.length()>30){
			return false;
		}		
		return true;
	}

	private boolean checkPhonePasswordValid(){
		if (phonePassword == null) {		
			return false;
		}

		if (phonePassword.length() == 0) {
			return false;
		}
		if (phonePassword.matches("[0-9]+")==false ||phonePassword.length()>30){
			return false;
		}
		return true;
	}

}
