/*
 * Holds the fixed catalogue of Resource Broker log message templates as enum constants, exposed
 * through the foundation LogMessages interface. Each constant stores its text once, when the enum
 * class initialises, and getLogMessage hands that text back unchanged. Placeholders such as {0}
 * stay in the text for whatever code formats it.
 */
package com.mitebex.apex.component.broker.resource;

/**
 * Resource Broker log message enum
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages
{
    /*00*/ START("Resource Broker started"),
    /*01*/ STOP("Resource Broker stopped"),
    /*02*/ RECEIVED_RESOURCE_REGISTRATION("Received resource registration message from {0}"),
    /*03*/ RECEIVED_RESOURCE_DEREGISTRATION("Received resource de-registration message from {0}"),
    /*04*/ RECEIVED_RESOURCE_CHANGED("Received resource changed message from {0}"),
    /*05*/ RECEIVED_RESOURCE_REQUEST("Received resource request message from {0}"),
    /*06*/ RECEIVED_RESOURCE_PERSIST("Received resource persist message from {0}"),
    /*07*/ RECEIVED_RESOURCE_BROADCAST("Received resource changed broadcast message for {0}"),
    /*08*/ FALIED_GET_RESOURCE("Failed to retrieve the resource. Resource may be removed: {0}"),
    /*09*/ UPDATING_ITEM_IN_CACHE("Updating resource {0} in the local cache."),
    /*10*/ REMOVING_ITEM_FROM_CACHE("Resource {0} deleted from the local cache."),
    /*11*/ UNSUPPORTED_RESOURCE("Resource category {0} is currently not supported"),
    /*12*/ GET_PHRASE_PROPERTIES_FILE("Failed to retrieve phrase recordings properties file. {0}"),
    /*13*/ UPDATE_PHRASE_PROPERTIES_FILE("Failed to update phrase recordings properties file. {0}"),
    /*14*/ POPULATE_DATABASE_CANCELED("Database population of resources canceled prematurely."),
    /*15*/ LOCAL_DATASTORE_FAILURE("Failed to update local storage. {0}"),
    /*16*/ INVALID_DATA_IN_LOCAL_DATASTORE("Could not add local data to the database due to invalid file name. Exception raised: {0}"),
    /*17*/ UNHANDLED_EXCEPTION("Unhandled exception: {0}"),
    /*18*/ CHECK_RESOURCE_ACTIVITY_EVENT("Checking for changed resources."),
    /*19*/ CHECK_RESOURCE_EXPIRED_EVENT("Checking for expired resources."),
    /*20*/ CHECK_VOICE_MSG_EXPIRED_EVENT("Checking for expired voice messages."),
    /*21*/ FAILED_TO_ACCESS_RESOURCE("Failed to read file data from {0}"),
    /*22*/ POPULATE_DATABASE_START("Database population of resources initiated."),
    /*23*/ POPULATE_DATABASE_END("Database population of resources completed.");
    /**
     * Only the constructor sets this, through the private setter, so each constant's text is fixed
     * for the life of the JVM and is shared by every caller.
     */
    private String logMessage;
    LogMessages(String logMessage)
    {
        this.setLogMessage(logMessage);
    }
    /**
     * Returns the raw template with its placeholders intact.
     */
    public String getLogMessage()
    {
        return logMessage;
    }
    private void setLogMessage(String logMessage)
    {
        this.logMessage = logMessage;
    }
}
