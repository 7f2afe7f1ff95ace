/*
 * Unchecked exception for arguments that are present but unusable in their current state.
 */
package com.mitebex.foundation.exceptions;

/**
 * Thrown when an argument is not null but is not in a valid state (see FoundationObject.ensureValidParameter).
 */
public class FoundationBadStateArgumentException extends FoundationInvalidArgumentException {
    /**
     * Fixed serial version, so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            The detail message.
     */
    public FoundationBadStateArgumentException(String message) {
        // Passes the message up the invalid-argument hierarchy.
        super(message);
    }
}
