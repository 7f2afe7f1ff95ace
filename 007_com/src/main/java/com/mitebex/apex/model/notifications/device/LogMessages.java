/*
 * Holds the log message texts for device notification processing, each constant pairing a name
 * with a pattern in java.text.MessageFormat style that the shared log interface exposes through
 * getLogMessage. The constructor stores the pattern once through a private setter, so the text
 * stays fixed for the life of the constant.
 */
package com.mitebex.apex.model.notifications.device;

/**
 * Log messages for Device
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {
    /**
     * The {0,number,0} placeholder prints the device id without grouping separators, so id 1234567
     * is logged as 1234567 rather than 1,234,567.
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
    /**
     * The notification id uses the same ungrouped number format as PROCESS_EVENT, while the
     * recipient in {1} has no format type.
     */
    NO_MESSAGE_SCRIPT_VARIABLE("No content was found. Notification ID [{0,number,0}] for Recipient [{1}] will be discarded!"),
    /**
     * The semicolon ends the constant list, so new messages go before it, because Java requires
     * enum constants ahead of fields and constructors.
     */
    UNINI_STATE("State was not initialized!");

    private String logMessage;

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
