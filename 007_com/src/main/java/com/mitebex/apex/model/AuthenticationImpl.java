/*
 * Holds the mutable state of one authentication attempt behind the Authentication interface. Its
 * only logic is registerMyEquates, which passes selected fields to createEquatesList.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

public class AuthenticationImpl extends TelviRoObject implements Authentication
{
    private Person authenticatedPerson;
    private String authenticationMessage;
    private String attemptedUsername;
    private String sudoUsername;
    /**
     * Stays null until a caller sets it, since neither constructor assigns it.
     */
    private AuthenticationResultType authenticationResult;
    /**
     * The id and the Person are stored separately, so setting one never updates the other and they
     * can disagree.
     */
    private long authenticatedPersonId;
    private boolean isLockOutReset;

    public AuthenticationImpl()
    {
        super();
    }
    
    /**
     * Only the message is set; every other field keeps its default of null, 0 or false.
     */
    public AuthenticationImpl(String message)
    {
        this.authenticationMessage = message;
    }
    
    public Person getAuthenticatedPerson()
    {
        return authenticatedPerson;
    }

    public void setAuthenticatedPerson(Person authenticatedPerson)
    {
        this.authenticatedPerson = authenticatedPerson;
    }

    public String getAuthenticationMessage()
    {
        return authenticationMessage;
    }

    public void setAuthenticationMessage(String authenticationMessage)
    {
        this.authenticationMessage = authenticationMessage;
    }

    /**
     * Only the person and the message are passed. Two instances that differ solely in usernames,
     * result type, person id or lock-out flag give the same list.
     */
    public List<Object> registerMyEquates()
    {
        return createEquatesList(new Object[]
        {
            getAuthenticatedPerson(), getAuthenticationMessage()
        });
    }

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#getAttemptedUsername()
	 */
	public String getAttemptedUsername() {
		return attemptedUsername;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#setAttemptedUsername(java.lang.String)
	 */
	public void setAttemptedUsername(String attemptedUsername)
	{
		this.attemptedUsername = attemptedUsername;
	}
	
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#getAuthenticationResult()
	 */
	public AuthenticationResultType getAuthenticationResult() {
		return authenticationResult;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#setAuthenticationResult(com.mitebex.apex.model.AuthenticationResultType)
	 */
	public void setAuthenticationResult(AuthenticationResultType authenticationResult) {
		this.authenticationResult = authenticationResult;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#getAuthenticatedPersonId()
	 */
	public long getAuthenticatedPersonId() {
		return authenticatedPersonId;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#setAuthenticatedPersonId(long)
	 */
	public void setAuthenticatedPersonId(long authenticatedPersonId) {
		// This value is not checked against authenticatedPerson.
		this.authenticatedPersonId = authenticatedPersonId;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#getSudoUsername()
	 */
	public String getSudoUsername() {
		return sudoUsername;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#setSudoUsername(java.lang.String)
	 */
	public void setSudoUsername(String sudoUsername) {
		this.sudoUsername = sudoUsername;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#isLockOutReset()
	 */
	public boolean isLockOutReset() {
		return isLockOutReset;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Authentication#setLockOutReset(boolean)
	 */
	public void setLockOutReset(boolean isLockOutReset) {
		// The field name matches the getter name, so this assignment needs this. to reach the
		// field instead of the parameter.
		this.isLockOutReset = isLockOutReset;
	}

}
