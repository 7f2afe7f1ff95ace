/*
 * Unchecked exception for a timeout whose getMessage wraps the stored message in message tags,
 * while getRawMessage returns it unwrapped.
 */
package com.mitebex.apex.web.exceptions;

public class TelviRoTimeOutException extends RuntimeException {

	private static final long serialVersionUID = 3546922472181413680L;

    public TelviRoTimeOutException() {
        super();
    }

    public TelviRoTimeOutException(String msg) {
        super(msg);
    }

    public TelviRoTimeOutException(Throwable wrappedException) {
        super(wrappedException);
    }

    public TelviRoTimeOutException(String msg, Throwable wrappedException) {
        super(msg, wrappedException);
        
    }
    
    /**
     * With no message, string concatenation yields "<message>null</message>"; when built only from
     * a cause, the tags wrap the cause's toString.
     */
    public String getMessage() {
        return( "<message>" + super.getMessage() + "</message>");
    }
    
    public String getRawMessage() {
        return( super.getMessage());
    }

}
