/*
 * Log message patterns for script processes, each held by its constant and read through
 * getLogMessage; both take one argument, the script object name, in slot {0}.
 */
package com.mitebex.apex.model.process;

/*
 * These are the log messages used in this package
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    NO_OWN_SCRIPT_OBJECT("Script object [{0}] owned by the process could not be found."),
    NO_SHARE_SCRIPT_OBJECT("Shared script object [{0}] could not be found.");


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
