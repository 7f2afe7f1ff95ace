package com.mitebex.apex.model.agent.integration;

import java.util.ArrayList;
import java.util.List;

/**
 * Known integration service status as reported from the last integration agent update.
 */
public enum IntegrationServiceStatus
{
    /**
     * Service is up and running and able to communicate events
     */
    ACTIVE,
    /**
     * Service teardown procedures have been invoked but not completed.
     */
    SUSPENDED,
    /**
     * Service startup procedures have been invoked but not completed.
     */
    INACTIVE,
    /**
     * Service is running but may not be able to communicate events
     */
    ERROR_ACTIVE,
    /**
     * Service is not running and may not be able to communicate events
     */
    ERROR_INACTIVE,
    /**
     * Service is unaccounted for and has generated an unknown state
     */
    ERROR,
    /**
     * None of the service have reported a status. This would be the case if
     * the service has been disabled. This does not reflect a failure condition
     * from the integration agents.
     */
    SHUTDOWN,
    /**
     * Failure reported through apex server monitoring. This would be the case if
     * the IAs have not provided an update within the configured interval of the
     * apex service.
     */
    FAILED,
    ;

    // Within an integration agent, the precedence for integration
    // service statuses is defined in terms of the ordering in this list
    private static List<IntegrationServiceStatus> precedence = new ArrayList<IntegrationServiceStatus>();
    /**
     * This list order, not the declaration order, decides supercedes. For example, INACTIVE is
     * declared before ERROR_ACTIVE but ranks below it.
     */
    static
    {
        precedence.add(ACTIVE);
        precedence.add(SUSPENDED);
        precedence.add(ERROR_ACTIVE);
        precedence.add(ERROR_INACTIVE);
        precedence.add(INACTIVE);
        precedence.add(ERROR);
        precedence.add(FAILED);
        precedence.add(SHUTDOWN);
    }

    /**
     * Returns true if this status has a higher precedence then the status being
     * passed in.
     *
     * @param status Another integration status to consider for precedence.
     * @return true if this status is more significant then the status passed in.
     */
    public boolean supercedes(IntegrationServiceStatus status)
    {
        // Lower index wins. For example, ERROR_ACTIVE (index 2) supersedes INACTIVE (index 4), and
        // no status supersedes itself.
        if (precedence.indexOf(this) < precedence.indexOf(status))
        {
            return true;
        }
        return false;
    }

    /**
     * @return string representation of the status
     */
    public String toString()
    {
        // Returns the constant name unchanged. Use getI18nName for the lookup key of display text.
        return getName();
    }

    /**
     * @return string representation of the status without the i18n lookup.
     */
    public String getName()
    {
        return name();
    }
    
    public boolean isActive()
    {
        return this.equals(ACTIVE);
    }
    
    /**
     * Returns an IntegrationServiceStatus from the given string value
     * @param stringValue The string format for the status- dashes instead of underscores 
     * @return The enum value of the string format
     */
    public static IntegrationServiceStatus valueFromString(String stringValue)
    {
        // Dashes become underscores, so "ERROR-ACTIVE" gives ERROR_ACTIVE. Matching is
        // case-sensitive: an unknown name throws IllegalArgumentException and null throws
        // NullPointerException.
        return IntegrationServiceStatus.valueOf( stringValue.replaceAll("-", "_"));
    }
    
    /**
     * @return string representation of the status used to I18n lookup.
     */
    public String getI18nName()
    {
        // Yields a key such as INT_SVC_STATUS_ERROR_ACTIVE, built from the constant name.
        return new StringBuilder("INT_SVC_STATUS_").append(name()).toString();
    }    
}
