package com.mitebex.foundation.security;

/**
 * Custom exceptions for symmetric cipher operations.
 * 
 */
public class SymmetricCipherException extends Exception {

    /** Serial Version UID for serialization versioning. */
    private static final long serialVersionUID = 370508984990492911L;

    /** Flag TripleDES's obfuscated branches read and write only where they never run; it stays 0. */
    public static int z;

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
