/*
 * Unchecked exception in the TelviRoRuntimeException hierarchy for device-engine delivery
 * failures, with the usual message and cause constructors.
 */
package com.mitebex.apex.component.device.engine.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

public class DeliveryFailureException extends TelviRoRuntimeException {

    private static final long serialVersionUID = -8435708594510934833L;

    /**
     * Passes neither message nor cause to the superclass.
     */
    public DeliveryFailureException(){
    }

    public DeliveryFailureException(String s){
        super(s);
    }

    public DeliveryFailureException(Throwable throwable){
        super(throwable);
    }

    public DeliveryFailureException(String s, Throwable throwable){
        super(s, throwable);
    }
}
