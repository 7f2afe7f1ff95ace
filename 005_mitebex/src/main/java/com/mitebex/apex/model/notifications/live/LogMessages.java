/*
 * Log message templates for live notifications. Each constant holds one fixed text, which the
 * constructor sets and getLogMessage returns, so callers log by constant rather than by a literal
 * string.
 */
package com.mitebex.apex.model.notifications.live;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages{
	UNINI_SP("Deliver Provider is not initialized!"),
	NO_PUBLISH("Should not call publish on a LiveNotification."),
	EMPTY_PIN("Empty Device PIN"),
	EMPTY_SP("Empty delivery provider"),
	UNKNOWN_CODE("Unknown message encoding"),
	PROCESS_EVENT_BEGIN_SAVE("BEGIN SAVING LIVE NOTIFICATION State: {0}  Event: {1} "),
    /**
     * Placeholders use java.text.MessageFormat syntax. {0,number,0} prints an id such as 12345 as
     * plain 12345, with no grouping separators.
     */
    PROCESS_EVENT("BEGIN PROCESSING LIVE NOTIFICATION ID: {0,number,0} State: {1}  Event: {2} "),
    PROCESS_EVENT_COMPLETE("END PROCESSING"),
    STATE_CHANGE("LIVE NOTIFICATION ID: {0,number,0} Change state from {1} to {2}. "),
    QUERY_PROCESS_PROVIDER(""),
    UNABLE_TO_PROCESS("Live Notification State: {0} unable to process {1} event! Ignoring."),
    DELINKED_RESPONSE("Response Value: {0}"),
    EXCEED_MAX_RETRIES("Exceed the maximum number of connection failed retries. Live notification sending failed"),
    DELINKED_IGNORING("In DELINKED state ignoring Received Response."),
    DUPLICATED_LIVE_NOTIFICAION("Duplicated live notification. Notification ID: {0}"),
    SKIPPING_PROCESSING("LIVE NOTIFICATION ID: {0,number,0} Skipping PROCESSING state.");
	
	/**
	 * The constructor assigns this through the private setter, and nothing public can change it
	 * afterwards.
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
