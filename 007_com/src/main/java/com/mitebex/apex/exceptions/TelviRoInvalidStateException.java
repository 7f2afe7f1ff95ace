/*
 * TelviRoRuntimeException subclass for an object in the wrong state; the four constructors pass
 * the message and cause unchanged to the superclass.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when an object is not in a state that allows the operation.
 */
public class TelviRoInvalidStateException extends TelviRoRuntimeException {

	/**
	 * Fixes the Java serialization version.
	 */
	private static final long serialVersionUID = 878613296853844122L;

	public TelviRoInvalidStateException() {
		super();
	}

	public TelviRoInvalidStateException(String message) {
		super(message);
	}

	public TelviRoInvalidStateException(Throwable cause) {
		super(cause);
	}

	public TelviRoInvalidStateException(String message, Throwable cause) {
		super(message, cause);
	}
}
