/*
 * TelviRoRuntimeException subclass for arguments in an unusable state; its four constructors pass
 * the message and cause unchanged to the superclass.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when an argument is in a state the operation cannot accept.
 */
public class TelviRoBadStateArgumentException extends TelviRoRuntimeException {

	/**
	 * Fixes this class's version for Java serialization.
	 */
	private static final long serialVersionUID = 3438493132266654213L;

	public TelviRoBadStateArgumentException() {
		super();
	}

	public TelviRoBadStateArgumentException(String message) {
		super(message);
	}

	public TelviRoBadStateArgumentException(Throwable cause) {
		super(cause);
	}

	public TelviRoBadStateArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
