/*
 * Unchecked TelviRoRuntimeException subtype for device-engine settings that are rejected, offering
 * the usual message and cause constructors.
 */
package com.mitebex.apex.component.device.engine.exceptions;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

public class InvalidEngineSettingsException extends TelviRoRuntimeException {
    
    private static final long serialVersionUID = 5688789860726907338L;

    /**
     * Passes neither message nor cause to the superclass.
     */
    public InvalidEngineSettingsException(){
    }

    public InvalidEngineSettingsException(String s){
        super(s);
    }

    public InvalidEngineSettingsException(Throwable throwable){
        super(throwable);
    }

    public InvalidEngineSettingsException(String s, Throwable throwable){
        super(s, throwable);
    }
}
