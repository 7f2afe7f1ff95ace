package com.mitebex.apex.component.device.engine.phone.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * If an action fails, this exception is thrown.
 * 
 */
public class PhoneActionException extends TelviRoRuntimeException {

    private static final long serialVersionUID = 3257567299946165301L;

    public PhoneActionException(String message) {
        super(message);
    }

}
