/*
 * Wraps a log4j Logger so that messages are MessageFormat patterns, formatted only when the level
 * is enabled. A call that passes a Throwable goes to log4j with the message as it is, and the
 * pattern helpers delegate to log with a fixed level.
 */
package com.mitebex.foundation.log;

import java.text.MessageFormat;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A logger whose messages are MessageFormat patterns: "{0}", "{1}", ... are filled from the
 * arguments that follow the pattern, and only when the level is enabled. A message passed without
 * arguments is logged as it is.
 */
public final class FormattedLogging {

    /**
     * The log4j logger that does the actual writing.
     */
    private final Logger logger;

    /**
     * Private, so that getLogger is the only way to create one.
     */
    private FormattedLogging(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return a logger named after the given class.
     */
    public static FormattedLogging getLogger(Class<?> loggedClass) {
        // Each call returns a new wrapper, but log4j hands back the same named Logger.
        return new FormattedLogging(LogManager.getLogger(loggedClass));
    }

    public void log(Level level, String pattern, Object... args) {
        // Skips the formatting cost when the level is disabled.
        if (logger.isEnabled(level)) {
            logger.log(level, format(pattern, args));
        }
    }

    /**
     * The message is never formatted here, so braces print as written.
     */
    public void log(Level level, String message, Throwable throwable) {
        logger.log(level, message, throwable);
    }

    public void info(String pattern, Object... args) {
        log(Level.INFO, pattern, args);
    }

    public void warn(String pattern, Object... args) {
        log(Level.WARN, pattern, args);
    }

    /**
     * A call such as warn("msg", ex) resolves to this overload rather than to the varargs one, so
     * the stack trace is logged.
     */
    public void warn(String message, Throwable throwable) {
        log(Level.WARN, message, throwable);
    }

    public void error(String pattern, Object... args) {
        log(Level.ERROR, pattern, args);
    }

    public void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    /**
     * The message is the throwable's toString; String.valueOf(null) gives "null".
     */
    public void error(Throwable throwable) {
        log(Level.ERROR, String.valueOf(throwable), throwable);
    }

    private static String format(String pattern, Object[] args) {
        // With no arguments the pattern is returned untouched, so quotes and braces stay literal.
        if (args == null || args.length == 0) {
            return pattern;
        }
        // MessageFormat fills the placeholders; for example, "Loaded {0} items" with 5 gives
        // "Loaded 5 items". A single quote starts a quoted section, so "can't {0}" loses its quote
        // and its placeholder.
        return MessageFormat.format(pattern, args);
    }
}
