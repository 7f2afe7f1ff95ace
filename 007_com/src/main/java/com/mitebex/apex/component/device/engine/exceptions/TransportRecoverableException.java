/*
 * Unchecked TelviRoRuntimeException subtype for transport failures classed as recoverable, with
 * the usual message and cause constructors.
 */
package com.mitebex.apex.component.device.engine.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

public class TransportRecoverableException extends TelviRoRuntimeException {

    private static final long serialVersionUID = 5678789840726927339L;

    /**
     * Public mutable static starting at zero, shared across all instances and threads with no
     * synchronization.
     */
    public static int flag = 0;

    public TransportRecoverableException(){
    }

    public TransportRecoverableException(String s){
        super(s);
    }

    public TransportRecoverableException(Throwable throwable){
        super(throwable);
    }

    public TransportRecoverableException(String s, Throwable throwable){
        super(s, throwable);
    }
}
