package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * Any device exception which needs to be thrown at runtime should derive from this class.
 * 
 * 
 */
public class DeviceScriptException extends TelviRoRuntimeException {

    private static final long serialVersionUID = 3257282539403293234L;

    /**
     * Default constructor.
     */
    public DeviceScriptException() {
        super();
    }

    /**
     * Preferred constructor.
     * 
     * @param message
     *            The message to associate with this exception.
     */
    public DeviceScriptException(String message) {
        super(message);
    }

    /**
     * Preferred constructor.
     * 
     * @param t
     *            The cause of this exception.
     */
    public DeviceScriptException(Throwable t) {
        super(t);
    }

    /**
     * Constructor.
     * 
     * @param message
     *            The message to associate with this exception.
     * @param cause
     *            The cause of this exception, as a <code>Throwable</code>.
     */
    public DeviceScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
