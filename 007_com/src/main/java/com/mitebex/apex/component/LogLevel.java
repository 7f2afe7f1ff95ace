/*
 * Maps a component's configured level name to a log4j level. Because DEBUG is finer than INFO,
 * DETAILED lets through everything NORMAL does, plus the debug messages.
 */
package com.mitebex.apex.component;

import org.apache.log4j.Level;

/**
 * Log level of a node component, set by name in its configuration (LM_LOG_LEVEL).
 */
public enum LogLevel
{
    /** informational messages and above */
    NORMAL(Level.INFO),
    /** also the debug messages */
    DETAILED(Level.DEBUG);

    private final Level log4jLevel;

    LogLevel(Level log4jLevel)
    {
        this.log4jLevel = log4jLevel;
    }

    /**
     * @return the log4j level of the component's logger at this log level
     */
    public Level log4jLevel()
    {
        return log4jLevel;
    }
}
