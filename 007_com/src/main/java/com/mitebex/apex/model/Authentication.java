/*
 * Defines what an authentication attempt reports back: the person it resolved to, a result type,
 * the attempted and sudo usernames, and whether a lock-out count was reset. It also supplies
 * user-facing message texts for a caller to store through setAuthenticationMessage. Being
 * interface fields, the constants are implicitly public, static and final.
 */
package com.mitebex.apex.model;

/**
 * This interface is implemented by classes that want to return a
 * list of attributes that are associated with a given authenication request.
 * 
 */
public interface Authentication
{
    /**
     * Each MSG_ constant is complete display text, some ending with a trailing space, so callers
     * can show it as is without formatting.
     */
    static final String MSG_INVALID_USERNAME_PASSWORD = "Invalid Username/Password. Please try again.";
    static final String MSG_UNKNOWN_USER = "Username is not in the system. Please try again.";
    static final String MSG_LOCKED_OUT_COUNT_RESET = "Locked out count for this account is reset.";
    static final String MSG_LOCKED_OUT_USER = "This account has been locked out.  Please Contact your TelviRo Administrator for help.";
    static final String MSG_LDAP_CONNECTION_ERROR = "Unable to contact the LDAP server for authentication. Please contact your TelviRo Administrator.";
    static final String MSG_INACTIVE_USER = "Your Account is not active. For details, contact your TelviRo Administrator. ";
    static final String MSG_INACTIVE_ORGANIZATION = "Your Company is not active. For details, contact your TelviRo Administrator. ";
    static final String MSG_TERMINATED_ORGANIZATION = "Your company is not Active. Only super admins can log in. ";
    static final String MSG_MAINTENANCE_ORGANIZATION = "Your company is not Active. Only super admins and company administrators can log in. ";
    /**
     * The organization-state messages each name the roles that may still log in, and so differ
     * only in those roles.
     */
    static final String MSG_STATE_ORGANIZATION = "Your company is not Active. Only company administrators and developers can log in. ";
    static final String MSG_INACTIVE_SITE = "Your Site is not active. For details, contact your TelviRo Administrator. ";
    static final String MSG_NOACCESS = "This account is not permitted to access TelviRo. Please contact your TelviRo Administrator. ";
    static final String MSG_SUCCESS = "Authentication was successful.";
    static final String MSG_MOBILE_GATEWAY_NOACCESS = "This account is not permitted to access Mobile Gateway. Please contact your TelviRo Administrator. ";
    static final String MSG_INVALID_ORGANIZATION = "Company does not exist. Please contact your TelviRo Administrator. ";
    static final String MSG_SSO_NOT_ALLOWED = "Company is not enabled for SSO Authentication. Please contact your TelviRo Administrator. ";
    static final String MSG_NOT_AVAILABLE_FOR_LICENSE = "This login is not available for this licensed version. Please contact your TelviRo Administrator. ";
    static final String MSG_MISSING_CHANGE_PASSWORD_PERMISSION = "Your password has expired and you do not have the required permission to change it. Please contact your TelviRo Administrator. ";
    static final String MSG_LOGIN_ID_TOO_LONG = "The Login ID cannot exceed 100 characters";

    /**
     * May stay null for a failed attempt, with the reason carried by the message and result type
     * instead.
     */
    public abstract Person getAuthenticatedPerson();

    public abstract void setAuthenticatedPerson(Person person);

    public abstract String getAuthenticationMessage();

    public abstract void setAuthenticationMessage(String s);
    
    public abstract String getAttemptedUsername();

    public abstract void setAttemptedUsername(String s);   
    
    public abstract AuthenticationResultType getAuthenticationResult(); 
    
    public abstract void setAuthenticationResult(AuthenticationResultType authenticationResultType); 
    
    /**
     * A primitive long, so it has no null state and reads 0 until set. It is kept apart from the
     * Person returned above.
     */
    public abstract long getAuthenticatedPersonId(); 
    
    public abstract void setAuthenticatedPersonId(long personId);
    
    /**
     * Kept apart from getAttemptedUsername, so one attempt can record two usernames.
     */
    public abstract String getSudoUsername();
    
    public abstract void setSudoUsername(String s);
   
    /**
     * Pairs with MSG_LOCKED_OUT_COUNT_RESET, which reports the same event in words.
     */
    public abstract boolean isLockOutReset();
    
    public abstract void setLockOutReset(boolean lockOutReset);
 
}
