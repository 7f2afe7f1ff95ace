/*
 * Lists the licensing log messages as enum constants. The constructor sets each constant's text
 * pattern once, and getLogMessage reads it back. Patterns containing {0} take one argument, such
 * as the allowed maximum or an expiry value; the others are complete as written.
 */
package com.mitebex.apex.licensing;

/**
 * Implements an interface with the same simple name as this enum, so the interface must be written
 * with its fully qualified name to avoid the clash.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {
        ROLE_EXCEED     ("Maximum number of Roles Allowed ({0}) exceeded.")
    ,   NODES_EXCEED    ("Maximum number of Notification Server Nodes Allowed ({0}) exceeded.")
    ,   NODEA_EXCEED    ("Maximum number of Application Server Nodes Allowed ({0}) exceeded.")
    ,   DEVICE_EXCEED    ("Maximum number of Devices per Person Allowed ({0}) exceeded.")
    ,   GROUP_EXCEED    ("Maximum number of Groups Allowed ({0}) exceeded.")
    ,   PERSON_EXCEED   ("Maximum number of Persons Allowed ({0}) exceeded.")
    ,   INTEGRATION_SERVICES_EXCEED ("Maximum number of Integration Services Allowed ({0}) exceeded.")
    ,   MOBILE_GATEWAY_USER_EXCEED  ("Maximum number of Mobile Gateway Users Allowed ({0}) exceeded.")
    ,   ORG_EXCEED      ("Maximum number of Organizations Allowed ({0}) exceeded.")
    ,   EDOMAIN_EXCEED  ("Maximum number of Event Domains Allowed ({0}) exceeded.")
    ,   SUBDOMAIN_EXCEED  ("Maximum number of Subscription Domains Allowed ({0}) exceeded.")
    ,   CEDOMAIN_EXCEED  ("Maximum number of Custom Event Domains Allowed ({0}) exceeded.")
    ,   LANGUAGE_EXCEED ("The maximum of ({0}) language packs has been exceeded (this maximum does not include the English pack).")
    ,   NO_LICNESE      ("There is currently no License installed to run TelviRo.")
    ,   INVALID_CODE    ("Cannot build a License from the given NULL or EMPTY code.")
    ,   INVALID_DATE    ("Could not pass Date with the provided code.")
    ,   INVALID_LICENS  ("License is invalid, corrupt, or has been tampered with.")
    ,   LICENSE_ENCRYPTION_PROBLEM ("General Problem with the encryption.  NOT fatal, continuing...")
    ,   INVALID_LICENS_CODE ("Could not create a License with the provided code. {0}")
    ,   LICENSE_EXPIRE_LESS_THAN_USER_QUOTAS ("License expires ({0}) downwards from quotas.")
    ,   LICENSE_EXPIRE_LESS_THAN_GROUP_QUOTAS ("License expires ({0}) downwards from quotas.")
    ,   LICENSE_EXPIRE_LESS_THAN_MOBILE_USER_QUOTAS ("License expires ({0}) downwards from quotas.")
    ;

    /**
     * Holds this constant's pattern. Only the constructor calls the private setter, so the text
     * stays as declared.
     */
    private String              logMessage;

    LogMessages( final String pLogMessage ){
        setLogMessage( pLogMessage );
    }

    /**
     * Returns the raw pattern with any {0} placeholder still unfilled. The caller has to
     * substitute the argument when logging.
     */
    public String getLogMessage(){
        return logMessage;
    }

    private void setLogMessage( final String pLogMessage ){
        logMessage = pLogMessage;
    }
}
