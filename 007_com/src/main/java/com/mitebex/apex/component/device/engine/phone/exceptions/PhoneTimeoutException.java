/*
 * Timeout exception with a message-only constructor, built on TelviRoRuntimeException.
 */
package com.mitebex.apex.component.device.engine.phone.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;

/**
 * This exception is thrown when a phone operation times out.
 * 
 */
public class PhoneTimeoutException extends TelviRoRuntimeException {

    private static final long serialVersionUID = 3258135747457396790L;

    public PhoneTimeoutException(String message) {
        super(message);
    }

    /**
     * Both overrides exist only to carry InterpreterAccessable, so interpreted scripts can read
     * the text; each returns the superclass value unchanged.
     */
    @InterpreterAccessable
    @Override
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * Returns the exception message.
     */
    @InterpreterAccessable
    @Override
    public String getRawMessage() {
        return super.getRawMessage();
    }
}
