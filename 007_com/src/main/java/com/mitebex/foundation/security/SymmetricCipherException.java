package com.mitebex.foundation.security;

/**
 * Custom exceptions for symmetric cipher operations.
 * 
 */
public class SymmetricCipherException extends Exception {

    /** Serial Version UID for serialization versioning. */
    private static final long serialVersionUID = 370508984990492911L;

    /**
     * Default constructor.
     */
	public SymmetricCipherException() {
	}
	
	/**
	 * Constructor.
	 * 
	 * @param s Exception message.
	 * @param se Root cause exception.
	 */
	public SymmetricCipherException(String s,Throwable se) {
		super(s,se);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param s Exception message.
	 */
	public SymmetricCipherException(String s) {
		super(s);
	}

	/**
	 * Constructor.
	 * 
	 * @param s Root cause exception.
	 */
	public SymmetricCipherException(Throwable s) {
		super(s);
	}

}
