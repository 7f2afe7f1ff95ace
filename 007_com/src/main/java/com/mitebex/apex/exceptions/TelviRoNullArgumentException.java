/*
 * TelviRoRuntimeException subclass for a missing required argument; the four constructors forward
 * the message and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a required argument is null.
 */
public class TelviRoNullArgumentException extends TelviRoRuntimeException {

	/**
	 * Version number for Java serialization.
	 */
	private static final long serialVersionUID = 2287064289084170326L;

	public TelviRoNullArgumentException() {
		super();
	}

	public TelviRoNullArgumentException(String message) {
		super(message);
	}

	public TelviRoNullArgumentException(Throwable cause) {
		super(cause);
	}

	public TelviRoNullArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
