package com.mitebex.apex.model.event;

/**
 * Events specific logging messages.
 */

public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /** A token of an event exceeds the maximum supported length. */
    EVENT_TOKEN_TRUNCATED(
            "The message with incident ID: [{0}] contains a token: [{1}] whose length: {2} "
                    + "exceeds the maximum supported length ({3}). The token will be truncated to the max length.");

    /** Message text. */
    private String logMessage;

    /** Creates a log message with the given text. */
    LogMessages(String logMessage) {
        // The text has indexed placeholders {0} to {3}: incident id, token name, its length and
        // the limit, in the order checkTokens passes them.
        setLogMessage(logMessage);
    }

    /**
     * This method pulls the exception text.
     * 
     * @return the message text.
     */
    public String getLogMessage() {
        return logMessage;
    }

    /**
     * Sets the message text for this message.
     * 
     * @param logMessage
     *            the message text.
     */
    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

}
