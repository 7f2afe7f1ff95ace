/*
 * Catalogue of log message patterns for source notification processing. Each constant holds one
 * pattern with numbered placeholders. Logging calls such as logTrace, logDebug and logWarn in the
 * lock manager and state classes pass these constants, with an argument array that fills the
 * placeholders.
 */
package com.mitebex.apex.model.notifications.source;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages {
	INVALID_TYPE("Notification cannot be created for recipient:{0}:{1}, unsupported type."),
	INVALID_WEB_SERVICE_TYPE("Notification cannot be created for web service recipient: {0}:{1}."),
	INVALID_LINK("Notification had been activated already. No more recipients may be linked."),
	NUM_LOCKS("There are {0} active notification locks in the system."),
	/**
	 * The {0,number,0} placeholder formats the source id with no grouping separators, so 12345
	 * prints as 12345 rather than 12,345.
	 */
	PROCESS_EVENT("BEGIN PROCESSING SOURCE Id: {0,number,0} State: {1}  Event: {2} "),
	PROCESS_EVENT_COMPLETE("END PROCESSING"),
	PUBLISH("BEGIN PUBLISH"),
	PUBLISH_COMPLETE("END PUBLISH"),
	SOURCE_NOTIFY_RECIPIENT("Notify Recipient: {0}"),
	SOURCE_NOTIFICATION_RECIPIENT_INACTIVE("Inactive Recipient: {0}"),
	NOTIFICATION_RECEIVED_RESPONSE("Received Response: {0}"),
	PROCESS_DEFAULT("Source Notification State: {0} unable to process {1} event! Ignoring."),
	INACTIVE_RECIPIENT("Recipient {0} is inactive or incomplete."),
	INCOMPLETE_RECIPIENT("Recipient {0} is incomplete."),
	INVALID_ARGUMENTS("Invalid arguments passed to method."),
	CREATED_NOTIFICATION("Created Notification: {0}"),
	NOTIFICATION_DELIVERED("Notification delivered: {0}"),
	NOTIFICATION_DEFAULT("Notification State: {0} unable to process {1} event! Ignoring."),
	NOTIFICATION_EXCLUDED_FROM_PERFORMANCE("Notification is not used when calculating response performance."),
	NOTIFICATION_DELIVERY_FAILURE("Notification Delivery Failure: {0}");
	
	/**
	 * The pattern is set once here. The setter is private, so the text cannot change after the
	 * constant is built.
	 */
	private LogMessages(String logMessage) {
		setLogMessage(logMessage);
	}

	private String logMessage;
	
	public String getLogMessage() {
		return logMessage;
	}
	
	private void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}
}
