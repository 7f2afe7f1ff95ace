package com.mitebex.apex.exceptions;

/**
 * Abstract class to enable exceptions associated with companies.  Something to throw when things go 
 * wrong with companies.  :)
 *
 */
public abstract class TelviRoCompanyException extends TelviRoException {
    /**
     * Default Constructor.
     */
    protected TelviRoCompanyException() {
        // Constructors are protected and the class is abstract, so company exceptions can only be
        // thrown through a concrete subclass built on one of these four forms.
        super();
    }
    
    /**
     * @param msg The message to be associated with the exception.
     */
    protected TelviRoCompanyException(String msg) {
        super(msg);
    }
    
    /**
     * @param wrappedException The exception that will be wrapped by this TelviRoCompanyException object.
     */
    protected TelviRoCompanyException(Throwable wrappedException) {
        super (wrappedException);
    }
    
    /**
     * @param msg The message to be associated with the exception.
     * @param wrappedException The exception that will be wrapped by this TelviRoCompanyException object.
     */
    protected TelviRoCompanyException(String msg, Throwable wrappedException) {
        super(msg, wrappedException);
    }
}
