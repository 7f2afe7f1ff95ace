/*
 * Unchecked exception that wraps an error reported by a native call.
 */
package com.mitebex.foundation.exceptions;

/**
 * Thrown when a native (JNI) call reports an error. The detail message is the native error description.
 */
public class FoundationNativeException extends FoundationRuntimeException {
    /**
     * Fixed serial version, so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            The detail message.
     */
    public FoundationNativeException(String message) {
        // The message carries the native error text as it was reported.
        super(message);
    }
}
