/*
 * Holds a user's web login as strings. The two-argument constructor turns the CredentialType into
 * its toString text, so the getter and setter deal in text, not the enum.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.CredentialType;

/**
 * The web login of a user: login name, credential type and, for an LDAP credential, the LDAP
 * domain.
 */
public class WebUserLogin {
	String webLogin;
	String credentialType;
	/**
	 * Neither constructor fills this; it is set only through setLdapDomain.
	 */
	String ldapDomain;

	public WebUserLogin() {
	}

	/**
	 * A null credential type is sent as null.
	 */
	public WebUserLogin(String webLogin, CredentialType credentialType) {
		this.webLogin = webLogin;
		this.credentialType = credentialType == null ? null : credentialType.toString();
	}

	public String getWebLogin() {
		return webLogin;
	}

	public void setWebLogin(String webLogin) {
		this.webLogin = webLogin;
	}

	public String getCredentialType() {
		return credentialType;
	}

	public void setCredentialType(String credentialType) {
		this.credentialType = credentialType;
	}

	public String getLdapDomain() {
		return ldapDomain;
	}

	public void setLdapDomain(String ldapDomain) {
		this.ldapDomain = ldapDomain;
	}
}
