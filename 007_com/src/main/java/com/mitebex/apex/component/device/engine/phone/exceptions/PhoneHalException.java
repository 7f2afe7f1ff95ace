/*
 * Holds only a message, passed straight to TelviRoRuntimeException; there is no cause-taking or
 * no-argument constructor.
 */
package com.mitebex.apex.component.device.engine.phone.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * The TelviRo Phone HAL exception.
 * 
 */
public class PhoneHalException extends TelviRoRuntimeException {

    private static final long serialVersionUID = 3257567299946165301L;

    public PhoneHalException(String message) {
        super(message);
    }

}
