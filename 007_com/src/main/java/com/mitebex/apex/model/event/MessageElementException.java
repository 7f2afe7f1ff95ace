/*
 * An unchecked exception, since it extends TelviRoRuntimeException, so methods need not declare
 * it; both constructors pass the message, and the cause when given, straight to the parent.
 */
package com.mitebex.apex.model.event;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Thrown when an element of an event message is missing or cannot be read.
 */
public class MessageElementException extends TelviRoRuntimeException
{
    private static final long serialVersionUID = 6081527748813307741L;

    public MessageElementException(String message)
    {
        super(message);
    }

    public MessageElementException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
