package com.mitebex.apex.model;

/**
 * This Enum represents several values to return in the lower layers
 * to let the upper layers know the outcome of an authentication request.
 * Each value has a matching check method like isSuccessful().
 */
public enum AuthenticationResultType {
    SUCCESSFUL,
    UNSUCCESSFUL,
    /**
     * Spelled UNKNOW_USER. Renaming the constant changes what name() returns and what valueOf
     * accepts.
     */
    UNKNOW_USER,
    USER_LOCKED_OUT,
    /**
     * Per the type comment, a new constant gets its own is... method. Reordering the constants
     * changes their ordinal values.
     */
    NULL_ORGANIZATION, LDAP_CONNECTION_ERROR;
    

    /**
     * Each check is true for exactly one constant. A null result cannot be tested this way.
     */
    public boolean isSuccessful() {
        if (this == SUCCESSFUL ) {
            return true;
        } else {
            return false;
        }
    }      
    
    public boolean isUserLockedOut() {
        if (this == USER_LOCKED_OUT ) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isLdapConnectionError() {
        if (this == LDAP_CONNECTION_ERROR) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isUnknownUser() {
        if (this == UNKNOW_USER) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isNullCompany() {
        if (this == NULL_ORGANIZATION) {
            return true;
        } else {
            return false;
        }
    }
    

    public boolean isUnsuccessful() {
        if (this == UNSUCCESSFUL) {
            return true;
        } else {
            return false;
        }
    }
}
