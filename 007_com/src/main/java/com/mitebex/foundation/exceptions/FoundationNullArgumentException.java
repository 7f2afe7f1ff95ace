/*
 * Unchecked exception for required arguments that are null.
 */
package com.mitebex.foundation.exceptions;

/**
 * Thrown when a required argument is null. The detail message names the argument.
 */
public class FoundationNullArgumentException extends FoundationInvalidArgumentException {
    /**
     * Fixed serial version, so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception without naming the argument.
     */
    public FoundationNullArgumentException() {
        // The cast selects the superclass constructor that takes one String.
        super((String) null);
    }

    /**
     * @param message
     *            The detail message.
     */
    public FoundationNullArgumentException(String message) {
        // Pass the argument's name here.
        super(message);
    }
}
