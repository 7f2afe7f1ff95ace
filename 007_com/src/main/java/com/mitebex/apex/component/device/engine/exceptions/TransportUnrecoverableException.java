/*
 * Unchecked TelviRoRuntimeException subtype for transport failures classed as unrecoverable, with
 * the usual message and cause constructors.
 */
package com.mitebex.apex.component.device.engine.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

public class TransportUnrecoverableException extends TelviRoRuntimeException {
    
    private static final long serialVersionUID = 7629785260526645347L;

    public TransportUnrecoverableException(){
    }

    public TransportUnrecoverableException(String s){
        super(s);
    }

    /**
     * Wraps a cause without a separate message string.
     */
    public TransportUnrecoverableException(Throwable throwable){
        super(throwable);
    }

    public TransportUnrecoverableException(String s, Throwable throwable){
        super(s, throwable);
    }
}
