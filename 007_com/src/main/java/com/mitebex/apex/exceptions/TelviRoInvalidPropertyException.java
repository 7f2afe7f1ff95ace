/*
 * TelviRoRuntimeException subclass for invalid property values; the four constructors forward the
 * message and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a property value is not valid.
 */
public class TelviRoInvalidPropertyException extends TelviRoRuntimeException {

	/**
	 * Version number for Java serialization.
	 */
	private static final long serialVersionUID = -2075305482299335187L;

	public TelviRoInvalidPropertyException() {
		super();
	}

	public TelviRoInvalidPropertyException(String message) {
		super(message);
	}

	public TelviRoInvalidPropertyException(Throwable cause) {
		super(cause);
	}

	public TelviRoInvalidPropertyException(String message, Throwable cause) {
		super(message, cause);
	}
}
