/*
 * Unchecked exception for operations that the object's current state does not allow.
 */
package com.mitebex.foundation.exceptions;

/**
 * Thrown when an object is not in a state that allows the requested operation.
 */
public class FoundationInvalidStateException extends FoundationRuntimeException {
    /**
     * Fixed serial version, so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            The detail message.
     */
    public FoundationInvalidStateException(String message) {
        // Use this form when no underlying exception caused the state problem.
        super(message);
    }

    /**
     * @param message
     *            The detail message.
     * @param cause
     *            The cause.
     */
    public FoundationInvalidStateException(String message, Throwable cause) {
        // Keeps the cause so that the cause chain, and its stack traces, stay available to whoever
        // logs this exception.
        super(message, cause);
    }
}
