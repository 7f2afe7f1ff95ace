/*
 * Checked exception with a fixed message and no cause, so callers must catch or declare it.
 */
package com.mitebex.apex.services;

/**
 * Thrown when a notification delivery message has no delivery window left in which it could be
 * sent.
 */
public class AllWindowsExpiredException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AllWindowsExpiredException()
    {
        super("All delivery windows of the message have expired");
    }
}
