/*
 * TelviRoRuntimeException subclass for a required value found null; the four constructors forward
 * the message and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a value that must be present is null.
 */
public class TelviRoNullPointerException extends TelviRoRuntimeException {

	/**
	 * Version number for Java serialization.
	 */
	private static final long serialVersionUID = 3177404920671352621L;

	public TelviRoNullPointerException() {
		super();
	}

	public TelviRoNullPointerException(String message) {
		super(message);
	}

	public TelviRoNullPointerException(Throwable cause) {
		super(cause);
	}

	public TelviRoNullPointerException(String message, Throwable cause) {
		super(message, cause);
	}
}
