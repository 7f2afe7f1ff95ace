/*
 * Unchecked exception for expected failures that are logged by message only.
 */
package com.mitebex.foundation.exceptions;

/**
 * An exception whose stack trace is not logged: FoundationObject.logThrowable and logStackTrace stop when they meet one in a cause chain. For expected failures whose message says enough.
 */
public class FoundationSuppressLogStackTraceException extends FoundationRuntimeException {
    /**
     * Fixed serial version, so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            The detail message.
     */
    public FoundationSuppressLogStackTraceException(String message) {
        // The message is all that gets logged, so it must explain the failure on its own.
        super(message);
    }
}
