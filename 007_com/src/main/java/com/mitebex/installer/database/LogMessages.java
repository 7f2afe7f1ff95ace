package com.mitebex.installer.database;

/**
 * Log messages of the database module.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * Messages are MessageFormat patterns. A {0} is filled from the caller's argument, for example
     * the absolute path in CANNOT_DELETE_FOLDER.
     */
    CANNOT_DELETE_FOLDER("Cannot delete path: {0}"),
	DATABASE_UPDATE_FAILED("Failed to run update database script. Error: {0}"),
	DATABASE_UPDATE_FILE_DELETED("The database update scripts have been successfully processed and deleted."),
	DATABASE_UPDATE_FILE_DELETE_FAILED("The database update scripts cannot be deleted."),
	MUTEX_ACQUIRING("Acquiring patch update MUTEX."),
	MUTEX_ACQUIRED("Acquired patch update MUTEX."),
	MUTEX_OVERRIDE("MUTEX table overrided to {0}."),
	MUTEX_RELEASED("Patch update MUTEX released."),
    /**
     * Its text is also used as the exception message when the handler meets an unrecognised
     * database type.
     */
    UNKNOWN_DBMS("Unknown database connection found during attempt at patch Database update.");

	/** This is the String representation of the log message.	 */
	private String logMessage;

	/**
	 * Constructor for logging messages.
	 */
	LogMessages(String logMessage) {
		setLogMessage(logMessage);
	}

	/**
	 * Retrieves log message.
	 */
	public String getLogMessage() {
		return logMessage;
	}

	/**
	 * This method sets the log message string for the various enum instances.
	 * @param logMessage Log message string.
	 */
	private void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}

}
