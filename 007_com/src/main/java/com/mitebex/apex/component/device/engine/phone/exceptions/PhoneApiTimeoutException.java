/*
 * Takes only a message string, which goes unchanged to TelviRoRuntimeException; there is no
 * constructor that accepts a cause.
 */
package com.mitebex.apex.component.device.engine.phone.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * The TelviRo Phone API timeout exception.
 * 
 */
public class PhoneApiTimeoutException extends TelviRoRuntimeException {

    private static final long serialVersionUID = 3257005440998322743L;

    public PhoneApiTimeoutException(String message) {
        super(message);
    }

}
