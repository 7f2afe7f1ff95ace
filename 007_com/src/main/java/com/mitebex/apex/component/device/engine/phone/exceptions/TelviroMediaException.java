/*
 * Media exception based on FoundationException, unlike the TelviRo runtime base used by most
 * exceptions here; constructors forward message and cause unchanged.
 */
package com.mitebex.apex.component.device.engine.phone.exceptions;

import com.mitebex.foundation.exceptions.FoundationException;

public class TelviroMediaException extends FoundationException {

    public static final long serialVersionUID = 412543265236345476L;

    public TelviroMediaException() {
    }

    public TelviroMediaException(String message) {
        super(message);
    }

    public TelviroMediaException(Throwable cause) {
        super(cause);
    }

    public TelviroMediaException(String message, Throwable cause) {
        super(message, cause);
    }
}
