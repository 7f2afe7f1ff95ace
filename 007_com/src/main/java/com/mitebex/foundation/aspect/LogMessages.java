/*
 * Enum of the interceptors' log patterns; each constant keeps its text in a field set once by the
 * private constructor and exposes it through getLogMessage. Placeholders are numbered from {0},
 * and the order of the arguments at the logging call must match the numbering documented on each
 * constant.
 */
package com.mitebex.foundation.aspect;

/**
 * Log messages of the message bus interceptors. Patterns use MessageFormat syntax.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * {0} is the message id, {1} the simple class name of the message, {2} the subscriber type
     * (consumer or listener).
     */
    BEGIN_PROCESSING_MESSAGE("Begin processing message {0} of type {1} as {2}."),
    /**
     * {0} is the message id, {1} the processing time in milliseconds.
     */
    COMPLETE_PROCESSING_MESSAGE("Completed processing message {0} in {1} milliseconds."),
    /**
     * A single placeholder that takes the message id.
     */
    CONSUMED_MESSAGE("Message {0} has been consumed."),
    /**
     * {0} is the message id, {1} the exception message.
     */
    EXCEPTION_PROCESSING_MESSAGE("Exception while processing message {0}: {1}"),
    /**
     * {0} is the message class, {1} the exception.
     */
    DATA_ACCESS_EXCEPTION("Data access failure while processing a message of class {0}; the message will be requeued: {1}"),
    /**
     * Takes the same two arguments as DATA_ACCESS_EXCEPTION, class first and exception second, but
     * its text says nothing about requeueing.
     */
    UNHANDLED_EXCEPTION("Unhandled exception while processing a message of class {0}: {1}"),
    /**
     * {0} is the message id, {1} the root cause of the failure.
     */
    REQUEUE_MESSAGE("Requeueing message {0} after failure: {1}"),
    /**
     * Holds one {0} argument after a fixed prefix, so each cause needs a separate log call.
     */
    CAUSED_BY_MESSAGE("Caused by: {0}"),
    /**
     * The pattern is only {0}, so a whole preformatted text such as a stack trace is passed
     * through unchanged as the argument.
     */
    EXCEPTION_STACK("{0}");

    private String logMessage;

    private LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}
