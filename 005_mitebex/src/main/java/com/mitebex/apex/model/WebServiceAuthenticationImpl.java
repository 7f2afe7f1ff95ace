/*
 * Plain holder for the login outcome: each getter returns what its setter last stored, with no
 * checks or lookups. Fields start null, except the user id, which starts at 0.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

public class WebServiceAuthenticationImpl extends TelviRoObject implements WebServiceAuthentication
{

	private WebServiceUser authenticatedWebServiceUser;
	private String authenticationMessage;
	private String attemptedUsername;
	private AuthenticationResultType authenticationResult;	
	/**
	 * Set apart from the user object, so it can read 0 while authenticatedWebServiceUser is null,
	 * or disagree with that user if the two are set independently.
	 */
	private long authenticatedWebServiceUserId;
	
	public WebServiceUser getAuthenticatedWebServiceUser() 
	{
		return authenticatedWebServiceUser;
	}

	public void setAuthenticatedWebServiceUser(WebServiceUser webServiceUser) 
	{
		this.authenticatedWebServiceUser = webServiceUser;
	}

	public String getAuthenticationMessage() 
	{
		return authenticationMessage;
	}

	public void setAuthenticationMessage(String message) 
	{
		this.authenticationMessage = message;
	}

	/**
	 * Passes only the authenticated user and the message to createEquatesList; the attempted name,
	 * result type and user id are not among them.
	 */
	public List<Object> registerMyEquates() 
	{
		return createEquatesList(new Object[] {
			getAuthenticatedWebServiceUser(),
			getAuthenticationMessage(),
		});
	}

	public String getAttemptedUsername() 
	{
		return attemptedUsername;
	}

	public void setAttemptedUsername(String attemptedUsername) 
	{
		this.attemptedUsername = attemptedUsername;
	}

	public AuthenticationResultType getAuthenticationResult() 
	{
		return authenticationResult;
	}

	public void setAuthenticationResult(AuthenticationResultType authenticationResultType) 
	{
		this.authenticationResult = authenticationResultType;		
	}

	public long getAuthenticatedWebServiceUserId() 
	{
		return authenticatedWebServiceUserId;
	}

	public void setAuthenticatedWebServiceUserId(
			long authenticatedWebServiceUserId) 
	{
		this.authenticatedWebServiceUserId = authenticatedWebServiceUserId;
	}
	
	
	

}
