/*
 * Message-only exception built directly on TelviRoRuntimeException; it adds no state or behavior
 * of its own.
 */
package com.mitebex.apex.component.device.engine.phone.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * The TelviRo Phone Runtime exception.
 * 
 */
public class PhoneRuntimeException extends TelviRoRuntimeException {

    private static final long serialVersionUID = 3256727298949526577L;

    public PhoneRuntimeException(String message) {
        super(message);
    }

}
