/*
 * Log message templates for person notifications, built the same way as the live set: each
 * constant holds one text, assigned at construction and returned by getLogMessage. The texts cover
 * begin and end markers for processing, publishing and interpreting, plus dynamic parameters,
 * device filters and timeframe overrides, and recipients that are inactive or removed from the
 * system.
 */
package com.mitebex.apex.model.notifications.person;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages{
	UNINI_STATE		("State was not initialized!"),
	NULL_MSG		("A null or empty 'message' cannot be sent. Notification will be discarded!"),
	INVALID_COMP	("Cannot compare to NULL persons."),
    /**
     * Takes four arguments in order: target, numeric id, state and event. The id uses
     * {1,number,0}, so a value such as 1234 prints without grouping separators.
     */
    PROCESS_EVENT			("BEGIN PROCESSING PERSON Target: {0} Id: {1,number,0} State: {2}  Event: {3} "),
    PROCESS_EVENT_COMPLETE	("END PROCESSING"),
    PUBLISH					("BEGIN PUBLISH"),
    PUBLISH_COMPLETE		("END PUBLISH"),
    DYNAMIC_PARAMETERS							("Processing Dynamic Paramters"),
    ERROR_PROCESSING_DYNAMIC_PARAMETERS			("ERROR Unable to Process Dynamic Parameters: {0}"),
	WARN_DEVICE_FILTER_NOT_FOUND				("WARNING Device Filter: {0} was not a valid device type, filter is being ignored."),
	EMERGENCY_OVERRIDE							("Emergency Override: {0}"),
	USE_DEFAULT_DEVICES							("Person Notification Use Default Devices: {0}"),
	DEVICE_TIMEFRAME_OVERRIDE					("Device timeframe for {0} is overrided or the notification target is device only device"),
	DEVICE_FILTER								("Device Filter: {0}"),
	DEVICE_FILTERED								("Device: {0} Filtered and will not be notified."),
	NOTIFICATION_CONTENT						("Notification Content: {0}"),
	ADD_SCRIPT_OBJECT							("Add ScriptImpl Object {0}"),
	INTERPRETER_BEGIN							("BEGIN INTERPRETING"),
	NO_NOTIFIABLE_DEVICES_FOR_PERSON			("No Notifiable Devices for Person: {0}"),
	/**
	 * Takes the person as {0} and the applied filter as {1}, whereas
	 * NO_NOTIFIABLE_DEVICES_FOR_PERSON takes only the person.
	 */
	NO_FILTERED_DEVICES							("No Notifiable Device for Person: {0} after applying filter {1}"),
	PERSON_DEVICE_NOTIFICATION					("Creating Device Notification for:{0}"),
	INACTIVE_RECIPIENT							("Device {0} is inactive."),
	INACTIVE_PRIORITY_TOO_LOW					("Priority for device {0} is too low. Neglect notification for this device"),
	PERSON_DEFAULT								("Person Notification State: {0} unable to process {1} event! Ignoring."),
	ALREADY_DELIVERED							("Already in DELIVERED state. Do nothing."),
	RECIPIENT_DELETED							("Recipient has been removed from system."),
	/**
	 * The square brackets around {0} are literal text in MessageFormat, and {1} takes the event.
	 */
	RECIPIENT_DELETED_EVENT_IGNORED				("Person for notification [{0}] has been removed from the system. Notification Event {1}, will be ignored. "),
	INTERPRETER_COMPLETE						("END INTERPRETING");
	
    /**
     * Set once from the constructor through the private setter.
     */
    private String logMessage;

    LogMessages(String logMessage)
    {
        this.setLogMessage(logMessage);
    }
    
    public String getLogMessage()
    {
        return logMessage;
    }

    private void setLogMessage(String logMessage)
    {
        this.logMessage = logMessage;
    }
}
