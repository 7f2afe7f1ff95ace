package com.mitebex.apex.component.device.engine.phone.exceptions;

import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;

/**
 * This exception is thrown when a call hangs up during a trigger.
 * 
 */
public class PhoneHangupException extends FoundationSuppressLogStackTraceException {

    private static final long serialVersionUID = 3258131345200198967L;

    public PhoneHangupException(String message) {
        super(message);
    }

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
