/*
 * Holds the credentials of a web login request and checks them through validate, which returns the
 * first rule that fails as a SoapReturnStatus, or null when every rule passes. The fields start as
 * empty strings, so a login, type or password that is never set fails its check instead of
 * passing.
 */
package com.mitebex.apex.web.soap;

public class SoapWebLogin {

	String login = "";
	String type = "";
	String ldapDomain = "";
	String password = "";

	public String getLdapDomain() {
		return ldapDomain;
	}

	public void setLdapDomain(String ldapDomain) {
		this.ldapDomain = ldapDomain;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	    	
    /**
     * The checks run in a fixed order, so a request with both a bad login and a bad password
     * reports only WEB_LOGIN_INVALID; callers must read a null result as success.
     */
    public SoapReturnStatus validate(){
    	if (!checkWebLoginValid())
    		return SoapReturnStatus.WEB_LOGIN_INVALID;
    	if (!checkWebLoginTypeValid())
    		return SoapReturnStatus.WEB_LOGIN_TYPE_INVALID;
    	if (!checkWebPasswordValid())
    		return SoapReturnStatus.WEB_PASSWORD_INVALID;
    	if (checkLdapDomainMissing())
    		return SoapReturnStatus.LDAP_DOMAIN_MISSING;
    	return null;
    }
    
    private boolean checkWebLoginTypeValid(){
    	if (!type.equalsIgnoreCase("LDAP") && !type.equalsIgnoreCase("NATIVE"))
    		return false;
    	return true;
    }
    
    /**
     * Accepts 1 to 29 characters, so a 30-character password is rejected.
     */
    private boolean checkWebPasswordValid(){
    	if (password.length() > 0 && password.length() < 30)
    		return true;
    	return false;
    }
    
    private boolean checkLdapDomainMissing(){
    	if (type.equalsIgnoreCase("LDAP") && ldapDomain.length() == 0)
    		return true;
    	return false;
    }
    
    /**
     * Accepts logins of 1 to 100 characters.
     */
    private boolean checkWebLoginValid(){
    	if (login == null)
    		return false;
    	if (login.length() == 0 || login.length() > 100)
    		return false;
    	return true;
    }   
	
}
