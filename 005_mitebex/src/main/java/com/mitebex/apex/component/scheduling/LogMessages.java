/*
 * Holds the scheduling log message templates, each fixed at construction through a private setter
 * and read by getLogMessage. The numbered placeholders are filled from the Object array passed
 * with the message when logging.
 */
package com.mitebex.apex.component.scheduling;

/**
 * Logging messages for the starting and ending of the expired data process
 * 
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages
{
	PROCESS_EXPIRED_DATA_START("Starting processing expired data: {0}"),
	PROCESS_EXPIRED_DATA_END("Completed processing expired data: {0}"),
	PROCESS_EXPIRED_COVERAGES_START("Starting processing expired coverages: {0}"),
	PROCESS_EXPIRED_COVERAGES_END("Completed processing expired coverages: {0}"),
	PURGE_EXPIRED_REVISION_DATA_START("Starting purging expired revision data: {0}"),
	PURGE_EXPIRED_REVISION_DATA_END("Completed purging expired revision data: {0}"),
	PURGE_EXPIRED_LOW_USE_USER_DATA_START("Starting purging expired low use user data: {0}"),
	/**
	 * Takes two arguments, because ProcessExpiredDataJob passes the current date and then the
	 * retention period in milliseconds; the other start and end messages take only the date.
	 */
	PURGE_EXPIRED_LOW_USE_USER_DATA_END("Completed purging expired low use user data: {0}. Retention {1}ms"),
	PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_START("Starting purge of expired recipient performance data: {0}"),
	PURGE_EXPIRED_RECIPIENT_PERFORMANCE_DATA_END("Completed purge of expired recipient performance data: {0}. Retention {1}ms"),
	TRIGGER_MISFIRED("Handle misfired trigger. Stop scheduled job at this time? ({0})"),
    INVALID_ICAL("Could not validate iCalendar");
        
    
    /**
     * Not final, but only the private setter writes it, once per constant.
     */
    private String logMessage;
    
    LogMessages(String logMessage)
    {
    	setLogMessage(logMessage);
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
