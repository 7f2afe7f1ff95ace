/*
 * Contract for the outcome of one web service login attempt: the name that was tried, a result
 * type, a message, and on success the matched user and that user's id. The message constants give
 * the text for each outcome, from a bad password to a success.
 */
package com.mitebex.apex.model;

public interface WebServiceAuthentication
{
	public static final String MSG_INVALID_USERNAME_PASSWORD = "Invalid Username/Password. Please try again.";
	public static final String MSG_UNKNOWN_USER = "Username is not in the system. Please try again.";
	public static final String MGS_INACTIVE_USER = "Your Account is not active. For details, contact your TelviRo Administrator. ";
	public static final String MSG_INACTIVE_ORGANIZATION = "Your Company is not active. For details, contact your TelviRo Administrator. ";
	public static final String MSG_INACTIVE_SITE = "Your Site is not active. For details, contact your TelviRo Administrator. ";	
	public static final String MSG_NOACCESS = "This account is not permitted to access TelviRo. Please contact your TelviRo Administrator. ";	
	public static final String MSG_SUCCESS = "Authentication was successful.";

	/**
	 * The user id is kept separately as a primitive long, so unlike the user object it has no null
	 * state.
	 */
	public WebServiceUser getAuthenticatedWebServiceUser();

	public void setAuthenticatedWebServiceUser(WebServiceUser webServiceUser);

	public String getAuthenticationMessage();

	public void setAuthenticationMessage(String message);
	
	public String getAttemptedUsername();
	
	public void setAttemptedUsername(String attemptedUsername);
	
	public AuthenticationResultType getAuthenticationResult();
	
	public void setAuthenticationResult(AuthenticationResultType authenticationResultType);	
	
	public long getAuthenticatedWebServiceUserId();
	public void setAuthenticatedWebServiceUserId(long authenticatedWebServiceUserId);
	
}
