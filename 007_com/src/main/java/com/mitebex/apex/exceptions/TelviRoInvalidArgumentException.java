/*
 * TelviRoRuntimeException subclass for unacceptable arguments; the four constructors pass the
 * message and cause unchanged to the superclass.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a method is given an argument it cannot accept.
 */
public class TelviRoInvalidArgumentException extends TelviRoRuntimeException {

	/**
	 * Fixes the Java serialization version.
	 */
	private static final long serialVersionUID = -4096791270601194277L;

	public TelviRoInvalidArgumentException() {
		super();
	}

	public TelviRoInvalidArgumentException(String message) {
		super(message);
	}

	public TelviRoInvalidArgumentException(Throwable cause) {
		super(cause);
	}

	public TelviRoInvalidArgumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
