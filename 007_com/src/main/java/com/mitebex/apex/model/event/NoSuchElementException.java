/*
 * Exception subtype of MessageElementException that only hands a caller-supplied message to its
 * superclass.
 */
package com.mitebex.apex.model.event;

public class NoSuchElementException extends MessageElementException
{
    private static final long serialVersionUID = -1521118198083573708L;

    public NoSuchElementException(String message)
    {
        super(message);
    }
}
