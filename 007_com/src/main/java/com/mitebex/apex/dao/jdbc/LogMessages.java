/*
 * Each constant pairs a log key with its message text, where {0}, {1} and so on mark positional
 * arguments. The constructor stores the text through a private setter, and getLogMessage hands it
 * to the foundation logging interface.
 */
package com.mitebex.apex.dao.jdbc;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

	CLEAR_ALL_BY_DBMS_PROCEDURE_FAILED
		("Calling repartition procedure to clear all runtime data resulted in exception: {0}"),

	RUN_SQL
		("Run SQL: {0}"),
	
	DB2_WARNING_MESSAGE
		("DB2: Possible attempt to reapply patch, server retruned: {0}"),
	
	/**
	 * The started and completed batch messages share one argument order: update label, batch
	 * number, total batches, then time.
	 */
	BATCH_STARTED
		("Batch-Update {0} Batch {1} of {2} Started at: {3}"),
	
	BATCH_COMPLETED
		("Batch-Update {0} Batch {1} of {2} Completed at: {3}"),
		
	RETRIVING_ARCHIVE_TABLES
		("Retriving a list of Archive Tables"),
		
	RETRIVING_REVISION_TABLES
		("Retriving a list of Revision Tables"),
	
	ARCHIVE_TABLE_FOUND
		("Archive Table found: {0}"),
		
	REVISION_TABLE_FOUND
		("Revision Table found: {0}"),
	NO_B2CEVENT_ID
		("No id was generated for the B2C event"),
	INVALID_B2CEVENT_ID
		("No B2C event found with id {0}"),
	MULTIPLE_B2CEVENTS_ID
		("More than one B2C event found with id {0}");

	/**
	 * Only the constructor sets this field, through the private setter, so a constant's text never
	 * changes afterward.
	 */
	private String logMessage;

	/**
	 * @param logMessage the message text
	 */
	private LogMessages(String logMessage) {
		this.setLogMessage(logMessage);
	}

	
	/* (non-Javadoc)
	 * @see com.mitebex.foundation.log.LogMessages#getLogMessage()
	 */
	public String getLogMessage() {
		// Returns the raw template with its placeholders still unfilled.
		return logMessage;
	}

	/**
	 * @param logMessage the logMessage to set
	 */
	private void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}
	
	
	
}
