/*
 * Pairs each audio log message constant with its fixed text, which getLogMessage hands back
 * unchanged through the shared log message interface.
 */
package com.mitebex.foundation.utility.audio;

/**
 * Log messages of the audio utilities.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    INVALID_WAV_FILE("The audio stream is not a WAV file of a supported format."),
    FAILED_WRITING_WAV_FILE("Failed writing the WAV file.");

    private String logMessage;

    private LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}
