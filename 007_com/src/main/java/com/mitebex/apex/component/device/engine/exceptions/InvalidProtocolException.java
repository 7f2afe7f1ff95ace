/*
 * Unchecked TelviRoRuntimeException subtype for a device-engine protocol that is not accepted,
 * with the usual message and cause constructors.
 */
package com.mitebex.apex.component.device.engine.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

public class InvalidProtocolException extends TelviRoRuntimeException {
    
    private static final long serialVersionUID = 8922474971326941069L;

    public InvalidProtocolException(){
    }

    public InvalidProtocolException(String s){
        super(s);
    }

    public InvalidProtocolException(Throwable throwable){
        super(throwable);
    }

    /**
     * Forwards both message and cause, so the wrapped failure stays in the chain.
     */
    public InvalidProtocolException(String s, Throwable throwable){
        super(s, throwable);
    }
}
