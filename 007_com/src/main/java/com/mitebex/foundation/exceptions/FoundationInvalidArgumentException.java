/*
 * Unchecked base exception for arguments that a method refuses.
 */
package com.mitebex.foundation.exceptions;

/**
 * Thrown when a method is passed an argument it cannot accept.
 */
public class FoundationInvalidArgumentException extends FoundationRuntimeException {
    /**
     * Fixed serial version, so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            The detail message.
     */
    public FoundationInvalidArgumentException(String message) {
        // Hands the message to the foundation base exception.
        super(message);
    }
}
