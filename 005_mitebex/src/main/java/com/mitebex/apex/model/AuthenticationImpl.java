/*
 * Carries the outcome of one authentication attempt as a plain mutable bean. The caller fills in
 * the matched person and its id, the attempted and sudo usernames, a result value, a message and a
 * lock-out-reset flag through setters, and readers take them back through the getters. No setter
 * checks its value or links it to another, so authenticatedPerson and authenticatedPersonId can
 * disagree unless the caller sets both. Only the person and the message feed the list built in
 * registerMyEquates.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

public class AuthenticationImpl extends TelviRoObject 
                                implements Authentication {
    
    private Person authenticatedPerson;
    private String authenticationMessage;
    private String attemptedUsername;
    private String sudoUsername;
    /**
     * Null until setAuthenticationResult is called, because neither constructor sets it.
     */
    private AuthenticationResultType authenticationResult;
    /**
     * Primitive, so it reads 0 until set. setAuthenticatedPerson does not update it.
     */
    private long authenticatedPersonId;
    /**
     * Defaults to false until setLockOutReset is called.
     */
    private boolean isLockOutReset;
    
    public AuthenticationImpl() {
        
    }
    
    /**
     * Sets only the message. The person stays null, the id 0, the result null and the flag false,
     * e.g. new AuthenticationImpl(Authentication.MSG_UNKNOWN_USER) for a failed lookup.
     */
    public AuthenticationImpl(String msg) {
        this.authenticationMessage = msg;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Authentication#getAuthenticatedPerson()
     */
    public Person getAuthenticatedPerson() {
        return this.authenticatedPerson;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Authentication#setAuthenticatedPerson(com.mitebex.apex.model.Person)
     */
    public void setAuthenticatedPerson(Person p) {
        this.authenticatedPerson = p;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Authentication#getAuthenticationMessage()
     */
    public String getAuthenticationMessage() {
        return this.authenticationMessage;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Authentication#setAuthenticationMessage(java.lang.String)
     */
    public void setAuthenticationMessage(String message) {
        this.authenticationMessage = message;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.TelviRoObject#registerMyEquates()
     */
    public List<Object> registerMyEquates() {
        // Builds the list from the person and the message alone, in that order. The usernames,
        // result, person id and lock-out flag never enter it.
        return createEquatesList(new Object[] {getAuthenticatedPerson(), getAuthenticationMessage()});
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
    public void setAttemptedUsername(String attemptedUsername) {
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
    public void setAuthenticationResult(AuthenticationResultType result) {
        this.authenticationResult = result;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Authentication#getAuthenticatedPersonId()
     */
    public long getAuthenticatedPersonId() {
        return this.authenticatedPersonId;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.Authentication#setAuthenticatedPersonId(long)
     */
    public void setAuthenticatedPersonId(long personId) {
        // Stored as given, with no check against the id of the held Person.
        this.authenticatedPersonId = personId;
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

    /**
     * @see com.mitebex.apex.model.Authentication#isLockOutReset()
     */
    public boolean isLockOutReset() {
        return this.isLockOutReset;
    }

    /**
     * @see com.mitebex.apex.model.Authentication#setLockOutReset(boolean)
     */
    public void setLockOutReset(boolean isLockOutReset) {
        this.isLockOutReset = isLockOutReset;
    }

}
