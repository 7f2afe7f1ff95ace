package com.mitebex.foundation.log;

/**
 * A log message template. Each package declares an enum named LogMessages that implements this
 * interface; its constants are passed to the logging methods of
 * {@link com.mitebex.foundation.FoundationObject} (logInfo, logError, logString, ...), which fill
 * the template with java.text.MessageFormat.
 */
public interface LogMessages {

    /**
     * Returns the raw MessageFormat pattern, with its {n} placeholders unfilled.
     */
    String getLogMessage();
}
