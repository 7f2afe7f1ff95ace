/*
 * Phone API error that can carry a message, a cause, both or neither; each constructor passes its
 * arguments unchanged to the TelviRoRuntimeException superclass.
 */
package com.mitebex.apex.component.device.engine.phone.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

public class PhoneApiException extends TelviRoRuntimeException {

    private static final long serialVersionUID = 673960071580960734L;

    public PhoneApiException(String message) {
        super(message);
    }

    public PhoneApiException() {
        super();
    }

    public PhoneApiException(Throwable throwable) {
        super(throwable);
    }

    public PhoneApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
