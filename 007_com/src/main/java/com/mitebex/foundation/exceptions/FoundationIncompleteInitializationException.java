/*
 * Unchecked exception that signals a required dependency or property was never set before the
 * object was used.
 */
package com.mitebex.foundation.exceptions;

/**
 * Thrown when an object is used before everything it requires has been set (see FoundationObject.ensureValid).
 */
public class FoundationIncompleteInitializationException extends FoundationInvalidStateException {
    /**
     * Fixed serial version, so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception without a detail message.
     */
    public FoundationIncompleteInitializationException() {
        // The cast selects the superclass constructor that takes one String.
        super((String) null);
    }

    /**
     * @param message
     *            The detail message.
     */
    public FoundationIncompleteInitializationException(String message) {
        // Keeps the message through the invalid-state hierarchy.
        super(message);
    }
}
