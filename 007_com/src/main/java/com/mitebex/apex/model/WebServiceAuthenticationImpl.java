/*
 * Records the outcome of one web service login attempt: the username tried, a result code, a
 * message, and the matched user both as an object and as a numeric id. Each field is set and read
 * independently; nothing here keeps the user object and its id in step.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

public class WebServiceAuthenticationImpl extends TelviRoObject implements WebServiceAuthentication
{

	private WebServiceUser authenticatedWebServiceUser;
	
	@Override
	public WebServiceUser getAuthenticatedWebServiceUser()
	{
		return this.authenticatedWebServiceUser;
	}

	@Override
	public void setAuthenticatedWebServiceUser(WebServiceUser result)
	{
		this.authenticatedWebServiceUser = result;		
	}
	
	private String authenticationMessage;
	
	@Override
	public String getAuthenticationMessage()
	{
		return this.authenticationMessage;
	}
	
	@Override
	public void setAuthenticationMessage(String message)
	{
		this.authenticationMessage = message;
	}
	
	/**
	 * Only the authenticated user and the message take part in equality, so two records that
	 * differ only in attempted username, result or id count as equal.
	 */
	@Override
	public List<Object> registerMyEquates()
	{
		return createEquatesList( getAuthenticatedWebServiceUser(), getAuthenticationMessage() );
	}
	
	private String attemptedUsername;
	
	@Override
	public String getAttemptedUsername()
	{
		return this.attemptedUsername;
	}
	
	@Override
	public void setAttemptedUsername(String attemptedUsername)
	{
		this.attemptedUsername = attemptedUsername;
	}
	
	private AuthenticationResultType authenticationResult;
	
	@Override
	public AuthenticationResultType getAuthenticationResult()
	{
		return this.authenticationResult;
	}
	
	@Override
	public void setAuthenticationResult(AuthenticationResultType authenticationResult)
	{
		this.authenticationResult = authenticationResult;
	}
	
	/**
	 * A primitive long that defaults to 0 until it is set; it is not taken from
	 * authenticatedWebServiceUser.
	 */
	private long authenticatedWebServiceUserId;
	
	@Override
	public long getAuthenticatedWebServiceUserId()
	{
		return this.authenticatedWebServiceUserId;
	}
	
	@Override
	public void setAuthenticatedWebServiceUserId(long authenticatedWebServiceUserId)
	{
		this.authenticatedWebServiceUserId = authenticatedWebServiceUserId;
	}

}
