/*
 * Defines the fixed set of log message templates for device notification processing. Each enum
 * constant carries one text, which getLogMessage returns through the shared log interface this
 * enum implements. Placeholders follow java.text.MessageFormat pattern syntax, so callers supply
 * arguments by position: {0} is the first argument and {1} the second.
 */
package com.mitebex.apex.model.notifications.device;

/*
 * These are the log messages used in this serviceapp
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * {0,number,0} formats the device id as a plain whole number with no grouping separators, so
     * 12345 prints as 12345 rather than 12,345; {1} and {2} take the state and the event.
     */
    PROCESS_EVENT("BEGIN PROCESSING DEVICE Id: {0,number,0} State: {1}  Event: {2} "),
    PROCESS_EVENT_COMPLETE("END PROCESSING"),
    PUBLISH("BEGIN PUBLISH"),
    PUBLISH_COMPLETE("END PUBLISH"),
    DEVICE_INFO("Device Pin: {0}"),
    PROVIDER_INFO("Attempting Provider: {0}"),
    ADD_SCRIPT_OBJECT("Add ScriptImpl Object {0}"),
    FAILED_TO_GET_PREVIOUS_MSG("Failed to extract the previous message. The previous message may be empty."),
    INTERPRETER_BEGIN("BEGIN INTERPRETING"),
    INTERPRETER_COMPLETE("END INTERPRETING"),
    CREATE_LIVE_NOTIFICATION("Create Live Notification, Device: {0} Provider: {1}"),
    CREATE_NOTIFICATION_MSG("Create Notification Content"),
    NOTIFICATION_CONTENT("Notification Content for Recipient [{0}]: {1}"),
    NOTIFICATION_NULL_CONTENT("An empty 'message' cannot be sent. Notification will be discarded for device {0}."),
    DEVICE_DEFAULT("Device Notification State: {0} unable to process {1} event! Ignoring."),
    ALREADY_DELIVERED("Already in DELIVERED state. Do nothing."),
    VOICE_DELIVERED_OR_RESPONDED("Delinking a voice notification that has been delivered or responded"),
    RECIPIENT_DELETED("Recipient has been removed from system."),
    RECIPIENT_DELETED_EVENT_IGNORED("Device for notification [{0}] has been removed from the system. Notification Event {1}, will be ignored. "),
    SEND_EVENT("Send Event {0}, to Notification: {1}"),
    EVENT_NOT_LONGER_VALID("Event Script Object no longer exists. Event may have been DELINKED."),
    DELIVERY_FAILURE("Device has attempted all alternative providers. Unable to deliver to this device."),
    NO_MESSAGE_SCRIPT_VARIABLE("No content was found. Notification ID [{0,number,0}] for Recipient [{1}] will be discarded!"),
    LIVE_NTFN_MISSING_CONTENT("Live Notification Contained NO CONTENT - Notification ID [{0,number,0}]. Notification will be DELINKED and a new notification generated."),
    UNINI_STATE("State was not initialized!");


    private String logMessage;

    /**
     * Each constant's text is stored once here when the enum is initialized, and the setter is
     * private, so the message cannot change afterwards.
     */
    LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }

    public String getLogMessage() {
        return logMessage;
    }

    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
}
