/*
 * Unchecked exception that marks a temporary lack of a resource, so callers can retry instead of
 * failing for good.
 */
package com.mitebex.foundation.exceptions;

/**
 * Thrown when a resource needed to process a request (a consumer, a device, a channel) is not available right now; the request may be retried later.
 */
public class ResourceUnavailableException extends FoundationRuntimeException {
    /**
     * Fixed serial version, so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            The detail message.
     */
    public ResourceUnavailableException(String message) {
        // The message should name the missing resource.
        super(message);
    }
}
