package com.mitebex.apex.exceptions;

/**
 * This is a subtype of TelviRoInvalidStateException, so handlers written for that type also
 * catch this one.
 */
public class TelviRoInvalidUsageException 
    extends TelviRoInvalidStateException {
    private static final long serialVersionUID = -3582951174156697581L;
    
    public TelviRoInvalidUsageException() {
        super();
    }

    public TelviRoInvalidUsageException(String msg) {
        super(msg);
    }

    public TelviRoInvalidUsageException(Throwable wrappedException) {
        super(wrappedException);
    }
    
    public TelviRoInvalidUsageException(String msg, 
                                         Throwable wrappedException) {
        super(msg, wrappedException);
    }
}
