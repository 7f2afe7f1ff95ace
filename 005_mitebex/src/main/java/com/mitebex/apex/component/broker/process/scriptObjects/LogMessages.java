/*
 * Holds the log templates used while script objects are created and used. Each constant carries
 * one template that the private constructor sets once, and getLogMessage reads it. Templates use
 * numbered placeholders such as {0}, {1} and {2} in the java.text.MessageFormat style. Code that
 * logs one of these must supply one argument per placeholder, in that order.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

/**
 * Supplies log strings for messages specifically related to creating/manipulating ScriptObjects.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages
{
    /**
     * Takes one argument, the parent process; the Enhanced Message variant below has the same
     * shape.
     */
    SEND_NOTIFICATION("Sending notification with using parentProcess: {0}"),
    REQUEUE_NOTIFICATION("Requeue notification ID:{0}"),
    SEND_ENHANCED_MSG_NOTIFICATION("Sending Enhanced Message with using parentProcess: {0}"),
    SCRIPT_REPORT("REPORT: {0}"),
    UNKNOWN_RECIPIENT_TYPE("Unknown recipient's type {0}. Can't extract the name"),
    /**
     * This and many entries below have no placeholder, so they log fixed text.
     */
    EMPTY_RECIPIENT_LIST("Recipient list is empty. Can't extract the unique user name"),
    UNKNOWN_EVENT_EXCEPTION("Event {0} cannot be found"),
    UNHANDLED_EXCEPTION("Unhandled exception: {0}"),
    INVALID_ARGUMENTS("Invalid Argument: {0}"),
    INVALID_AUTHENTICATION("Unauthenticated message: {0}"),
    DELINK_RECIPIENTS("DELINK recipients:{0}"),
    DELIVER_RECIPIENTS("DELIVER recipients:{0}"),
    LINK_NON_RECIPIENTS("No recipients can be linked"),
    INVALID_NOTIFICATION_FAILED_REPORT ("Can't find the notification with ID {0}. Can't report failure event."),
    INVALID_AUDIT_TYPE("Cannot convert string {0} to any audit type. Message will not be logged in the report table."),
    AUTHENTICATION_SUCCEEDED("User {0} has been authenticated."),
    AUTHENTICATION_FAILED("User {0} has unsuccessfully attempted authentication."),
    /**
     * Takes two arguments: the deprecated method's name first, then the method to use instead.
     */
    METHOD_DEPRECATED("The method [{0}] is deprecated. New method is [{1}]."),
    NO_RECIPIENT("Can not find recipient(s) {0}"),
    INVALID_PHONE_NUMBER("Empty phone number for voice device"),
    INVALID_RECIPIENT_NAME("Cannot create recipient script object, invalid recipient target name"),
    INVALID_RECIPIENT_CATE("Cannot create recipient script object, unknown recipient category"),
    INVALID_HYDRATION("Hydration controller list is empty."),
    /**
     * Shares its exact text with DUPLICATE_SET_VARIABLE, so the logged line alone can't tell the
     * two apart.
     */
    VARIABLE_INITIAL_TWICE("Reserved variables may only be initialize once."),
    /**
     * Two arguments: the subscription id, then the event it was looked up for.
     */
    INVALID_SUBSCRIPTION("Subscription Id {0} was not found for event {1}"),
    INCORRECT_CONTEXT("Create External ServiceRequest called in incorrect context."),
    MISSING_CONTEXT("A interaction context was not available for notification: {0}"),
    DUPLICATE_SET_EVENT("An event may only be set once."),
    DUPLICATE_SET_VARIABLE("Reserved variables may only be initialize once."),
    INVALID_INTERACTION_SCRIPT("Unable to run Interaction script. A interaction context was not available. (May be deleted manually)"),
    INVALID_SCRIPT_VERSION("Failed to find Script Package Version for notification id: {0}"),
    /**
     * Two arguments, joined by a dot inside escaped quotes; the next template adds a third
     * argument after the quoted name.
     */
    FALIED_LOAD_SCRIPT("Failed to load \" {0}.{1}\" interaction script."),
    FALIED_EXE_SCRIPT("Failed to execute \" {0}.{1}\" {2}"),
    INVALID_PRIORITY("Invalid priority. A null string"),
    DUPLICATE_POP_VARIABLE("Notification script variables may only be populated once."),
    SCRIPT_RUNTIME_EXCEEDED ("Maximum script runtime exceeded."),
    /**
     * Two arguments: the notification, then the recipients kept.
     */
    DELINK_ALL_EXCEPT("Script Action on Notification: {0} - DELINK_ALL_EXCEPT: {1}"),
    UNDEFINED_COMPANY_CONSTANT("Company Constant {0} is undefined."),
    UNDEFINED_EVENT_DOMAIN_CONSTANT("Event Domain Constant {0} is undefined."),
    ESM_COULD_NOT_BE_ROUTED("Attempted delivery of an ExternalServiceMessage but there was no integration point targeted.  Dropping the message."),
    ESR_COULD_NOT_BE_ROUTED("Attempted delivery of an ExternalServiceRequest but there was no integration point targeted.  Dropping the message."),
    /**
     * Both routing-begin templates take the service provider, then the service name.
     */
    ESR_ROUTING_BEGIN("Beginning to process the ExternalServiceRequest with service provider {0} and service name {1}."),
    ESR_ROUTING_SUCCESS("Successfully processed the ExternalServiceRequest with service provider {0} and service name {1}.  The provider will respond asynchronously."),
    ESR_ROUTING_FAILURE("The ExternalServiceRequest could not be sent because of an exception: {0}"),
    ESR_ROUTING_TO_APAGENT("Based on the service name {0}, the ExternalServiceRequest will be routed to an APAgent."),
    /**
     * Three arguments: service name, integration service, then integration agent.
     */
    ESR_ROUTING_TO_APIA("Based on the service name {0}, the ExternalServiceRequest will be routed to Integration Service {1} on Integration Agent {2}."),
    ESR_ROUTING_TO_APIA_DIRECT("The ExternalServiceRequest is being routed directly to Integration Agent {0} via URL {1}."),
    ESR_ROUTING_TO_APIA_INDIRECT("The ExternalServiceRequest is being routed indirectly to Integration Agent {0} via the apxml-exchange mechanism."),
    /**
     * Two arguments: the agent first, then the exception.
     */
    ESR_ROUTING_TO_APIA_FAILURE("The ExternalServiceRequest could not be routed to Integration Agent {0} because of an exception: {1}"),
    ESM_ROUTING_BEGIN("Beginning to process the ExternalServiceMessage with service provider {0} and service name {1}."),
    ESM_ROUTING_TO_APAGENT("Based on the service name {0}, the ExternalServiceMessage will be routed to an APAgent."),
    ESM_ROUTING_TO_APIA("Based on the service name {0}, the ExternalServiceMessage will be routed to Integration Service {1} on Integration Agent {2}."),

    /**
     * Two arguments: the initiating notification id, then the person id.
     */
    INITIATING_NOTIFICATION_NOT_FOUND("The initiating notification ID {0} was not found in the list of active notifications for person ID {1}."),
    OVERRIDE_DEVICE_RESTRICTIONS("Event overrides device restrictions"),
    /**
     * The last constant; the semicolon on the next line ends the constant list before the fields
     * and methods.
     */
    INVALID_HOST_FOR_URL_ALIAS("No valid host is configured for URL aliases; the default web server URL is used.")
    ;

    /**
     * Holder for the log string.
     */
    private String logMessage;

    /**
     * Sets the log string for this message.
     * @param logMessage - The log string
     */
    private LogMessages(String logMessage)
    {
        // The value goes through the private setter instead of a direct field write.
        this.setLogMessage(logMessage);
    }

    /**
     * Gets the log string for this message.
     * @return The log string.
     */
    public String getLogMessage()
    {
        // Returns the raw template with its placeholders still unfilled.
        return logMessage;
    }

    /**
     * Sets log message.
     * @param logMessage
     */
    private void setLogMessage(String logMessage)
    {
        // Private, and called only from the constructor, so each constant's template is fixed once
        // it is built.
        this.logMessage = logMessage;
    }
}
