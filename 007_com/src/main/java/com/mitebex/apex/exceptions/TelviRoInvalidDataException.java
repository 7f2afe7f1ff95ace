/*
 * TelviRoRuntimeException subclass for invalid data; the four constructors forward the message and
 * cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when data read or given is not valid for the operation.
 */
public class TelviRoInvalidDataException extends TelviRoRuntimeException {

	/**
	 * Version number for Java serialization.
	 */
	private static final long serialVersionUID = 1997341005243285851L;

	public TelviRoInvalidDataException() {
		super();
	}

	public TelviRoInvalidDataException(String message) {
		super(message);
	}

	public TelviRoInvalidDataException(Throwable cause) {
		super(cause);
	}

	public TelviRoInvalidDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
