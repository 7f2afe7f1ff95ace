/*
 * Subtype of TelviRoRuntimeException that passes its message straight to the superclass and adds
 * no state of its own.
 */
package com.mitebex.apex.model.event;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

public class NoSuchVariableException extends TelviRoRuntimeException
{
    private static final long serialVersionUID = -3288304102557308408L;

    public NoSuchVariableException(String message)
    {
        super(message);
    }
}
