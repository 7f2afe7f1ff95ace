/*
 * Log message templates for the staging-table synchronization processor. Each constant holds text
 * with numbered placeholders, which callers fill in by argument position.
 */
package com.mitebex.apex.datasynchronizer.processor;

public enum LogMessages
implements com.mitebex.foundation.log.LogMessages
{
     MISSING_PROPERTY("The Telviro Model object {0} does not have a property {1}.")
    ,COLLECTION_INSTANTIATE_FAILED("Cannot instantiate a collection of type {0} for property {1}.")
    ,MISSING_MODEL_OBJECT("No Telviro Model object")
    ,NO_SYNCH_TABLES("No synchronization tables were properly configured for synchronization.  Synchronization halted.")
    ,STAGING_TABLE_FAILED("Staging Table {0} failed validation.  It will not be processed.")
    ,INVALID_ROW_ACTION("In staging table {0}, record with external key: {1} has an invalid action '{2}'.  Only 'I', 'U', 'R', and empty string are recognized.")
    ,SQL_EXCEPTION("Encountered SQL Exception {0}, in staging table: {1} with external key: {2}")
    ,GENERAL_WARNING("{0}")
    ,TABLE_PROCESSED("Completed processing of table {0}.  {1} records successfully processed.  {2} records failed.")
    ,STAGING_TABLE_EXCEPTION("Processing for table: {0} failed.  Exception: {1}")
    ;

    private String logMessage;
    
    /**
     * Runs once per constant, fixing its template text.
     */
    LogMessages(String logMessage)
    {
        this.setLogMessage(logMessage);
    }

    @Override
    public String getLogMessage()
    {
        return logMessage;
    }

    /**
     * Being private, it leaves the template unchangeable after construction.
     */
    private void setLogMessage(String logMessage)
    {
        this.logMessage = logMessage;
    }
}
