/*
 * Enumerates the health notification kinds. Each carries three fixed flags set by the constructor
 * and read back through accessors of the same names: whether to generate a notification, whether
 * to throttle output, and whether to notify only at the detailed log level. Every constant passes
 * true for the first flag, so only the other two differ.
 */
package com.mitebex.apex.component.monitor.health;

/**
 * List of possible advanced notifications to be generated from the 
 * health monitor component.
 * 
 */
public enum HealthNotificationType 
{

    COMPONENT_MISCONFIGURED(true, true, false),
    PROTOCOL_PROVIDER_DOWN(true, true, false),
    NODE_FAILURE(true, false, false),
    NODE_RECOVERY(true, false, false),
    /**
     * One of three constants, with EXPIRED_MESSAGE_BUS_MESSAGES and
     * MESSAGE_QUEUE_THRESHOLD_EXCEEDED, that set all three flags, so it is both throttled and
     * limited to the detailed log level.
     */
    UNHANDLED_EXCEPTION(true, true, true),
    EXPIRED_MESSAGE_BUS_MESSAGES(true, true, true),
    DATABASE_CONNECTIVITY_FAILURE(true, false, false),
    DATABASE_CONNECTIVITY_RECOVERED(true, false, false),
    USER_SERVICE_PROVIDER_EMPTY(true, false, false),
    USER_SERVICE_PROVIDER_EXHAUSTED(true, false, false),
    PROTOCOL_PROVIDER_FAILED(true, false, false),
    PHONE_PROVIDER_FAILED(true, false, false),
    SIP_PROVIDER_FAILED(true, false, false),
    ACTIVE_NODE_LICENSING_EXCEEDED(true, false, false),
    MESSAGE_QUEUE_THRESHOLD_EXCEEDED(true, true, true),
    NODE_COMMUNICATION_EXCEPTION(true, true, false),
    INTEGRATION_SERVICE_FAILED(true, false, false),
    INTEGRATION_SERVICE_RECOVERED(true, false, false),
    INTEGRATION_AGENT_FAILED(true, false, false),
    INTEGRATION_AGENT_RECOVERED(true, false, false),
    NODE_COMMUNICATION_RECOVERY(true, false, false),
    NODE_COMMUNICATION_TOO_SLOW(true, true, false),
    /**
     * Like every recovery constant here, this one is not throttled, even though its failure
     * counterpart above is.
     */
    NODE_COMMUNICATION_TOO_SLOW_RECOVERY(true, false, false),
    NODE_CONNECTION_BROKEN_EXCEEDED(true, true, false),
    NODE_CONNECTION_BROKEN_RECOVERY(true, false, false),
    INVALID_EVENT_RECEIVED(true, true, false),
    USER_IMPORT_JOB_FAILURE(true, false, false),
    BILLING_DATA_PROCESSING_FAILURE(true, false, false),
    EPIC_DATASYNC_FAILURE(true, false, false);
    

    
    /**
     * The false initializers are always overwritten, because the only constructor assigns all
     * three fields from its arguments.
     */
    private boolean generateNotification = false;
    private boolean throttleOutput = false;
    private boolean notifyOnlyOnDetailedLogLevel = false;
    
    HealthNotificationType(boolean generateNotification, boolean throttleOutput, boolean notifyOnlyOnDetailedLogLevel)
    {
        this.generateNotification = generateNotification;
        this.throttleOutput = throttleOutput;
        this.notifyOnlyOnDetailedLogLevel = notifyOnlyOnDetailedLogLevel;
    }
    
    public boolean generateNotification()
    {
        return this.generateNotification;
    }
    
    public boolean throttleOutput()
    {
        return this.throttleOutput;
    }
    
    public boolean notifyOnlyOnDetailedLogLevel()
    {
        return this.notifyOnlyOnDetailedLogLevel;
    }
}
