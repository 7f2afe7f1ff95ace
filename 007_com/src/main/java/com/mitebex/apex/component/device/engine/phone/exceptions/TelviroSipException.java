/*
 * SIP exception on FoundationException with the four usual constructors, each forwarding its
 * message and cause to the superclass unchanged.
 */
package com.mitebex.apex.component.device.engine.phone.exceptions;

import com.mitebex.foundation.exceptions.FoundationException;

public class TelviroSipException extends FoundationException {

    public static final long serialVersionUID = 412543265236345476L;

    public TelviroSipException() {
    }

    public TelviroSipException(String message) {
        super(message);
    }

    public TelviroSipException(Throwable cause) {
        super(cause);
    }

    public TelviroSipException(String message, Throwable cause) {
        super(message, cause);
    }

}
