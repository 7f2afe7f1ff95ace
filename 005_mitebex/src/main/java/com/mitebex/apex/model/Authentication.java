package com.mitebex.apex.model;

/**
 * An object to represent an entity. 
 * An entity is typically defined as something to be authenticated and when 
 * talking about a business application, we are mostly talking about a person. <br>
 * For given criteria (usually a username and password) there will either be a 
 * person (null if no matching Person was found) or an authentication message 
 * passed back detailing why an Person could not be found (the message is usually for
 * debugging purposes only, the person on the other end of the API should not see this 
 * message) <br>
 *  
 * 
 */
public interface Authentication {
    
    /**
     * Values for the authentication message. Per the class comment, the message is mainly for
     * debugging and should not be shown to the person on the other end of the API.
     */
    public static final String MSG_INVALID_USERNAME_PASSWORD = "Invalid Username/Password. Please try again.";
    public static final String MSG_UNKNOWN_USER = "Username is not in the system. Please try again.";
    public static final String MSG_LOCKED_OUT_COUNT_RESET = "Locked out count for this account is reset.";
    public static final String MSG_LOCKED_OUT_USER = "This account has been locked out.  Please Contact your quabeLor Administrator for help.";
    public static final String MSG_LDAP_CONNECTION_ERROR = "Unable to contact the LDAP server for authentication. Please contact your quabeLor Administrator.";

    public static final String MSG_INACTIVE_USER = "Your Account is not active. For details, contact your quabeLor Administrator. ";
    public static final String MSG_INACTIVE_ORGANIZATION = "Your Company is not active. For details, contact your quabeLor Administrator. ";
    /**
     * This message and the next two each name which roles may still log in for a given non-active
     * company state. Keep them distinct from one another.
     */
    public static final String MSG_TERMINATED_ORGANIZATION = "Your company is not Active. Only super admins can log in. ";
    public static final String MSG_MAINTENANCE_ORGANIZATION = "Your company is not Active. Only super admins and company administrators can log in. ";
    public static final String MSG_STATE_ORGANIZATION = "Your company is not Active. Only company administrators and developers can log in. ";
    public static final String MSG_INACTIVE_SITE = "Your Site is not active. For details, contact your quabeLor Administrator. ";
    public static final String MSG_NOACCESS = "This account is not permitted to access TelviRo. Please contact your quabeLor Administrator. ";
    public static final String MSG_SUCCESS = "Authentication was successful.";
    public static final String MSG_MOBILE_GATEWAY_NOACCESS = "This account is not permitted to access Mobile Gateway. Please contact your quabeLor Administrator. ";
    public static final String MSG_INVALID_ORGANIZATION = "Company does not exist. Please contact your quabeLor Administrator. ";
    public static final String MSG_SSO_NOT_ALLOWED = "Company is not enabled for SSO Authentication. Please contact your quabeLor Administrator. ";
    public static final String MSG_NOT_AVAILABLE_FOR_LICENSE = "This login is not available for this licensed version. Please contact your quabeLor Administrator. ";
    public static final String MSG_MISSING_CHANGE_PASSWORD_PERMISSION = "Your password has expired and you do not have the required permission to change it. Please contact your quabeLor Administrator. ";
    /**
     * The limit of 100 is written into this text, so changing the enforced Login ID length means
     * changing this string as well.
     */
    public static final String MSG_LOGIN_ID_TOO_LONG = "The Login ID cannot exceed 100 characters";
    
    public abstract Person getAuthenticatedPerson();
    public abstract void setAuthenticatedPerson(Person p);
    
    public abstract String getAuthenticationMessage();
    public abstract void setAuthenticationMessage(String message);
    
    public abstract String getAttemptedUsername();
    public abstract void setAttemptedUsername(String attemptedUsername);
    
    /**
     * AuthenticationImpl leaves this null until it is set, so check for null before calling the
     * is... methods on it.
     */
    public abstract AuthenticationResultType getAuthenticationResult();
    public abstract void setAuthenticationResult(AuthenticationResultType result);

    /**
     * Primitive long, so it has no null. AuthenticationImpl keeps it at 0 until set and does not
     * tie it to getAuthenticatedPerson.
     */
    public abstract long getAuthenticatedPersonId();
    public abstract void setAuthenticatedPersonId(long personId);
    
    public abstract String getSudoUsername();
    public abstract void setSudoUsername(String sudoUsername);
    
    public abstract boolean isLockOutReset();
    public abstract void setLockOutReset(boolean isLockOutReset);
    
}
