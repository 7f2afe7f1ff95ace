/*
 * Unchecked exception for work that is refused or dropped during shutdown.
 */
package com.mitebex.foundation.exceptions;

/**
 * Thrown when work is refused or abandoned because its component is shutting down.
 */
public class ShutdownException extends FoundationRuntimeException {
    /**
     * Fixed serial version for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Carries no message, because the type already says why the work was refused.
     */
    public ShutdownException() {
        super();
    }
}
