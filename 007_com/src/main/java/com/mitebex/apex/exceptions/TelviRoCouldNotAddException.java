/*
 * TelviRoRuntimeException subclass for failed additions; the four constructors forward the message
 * and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when an object could not be added.
 */
public class TelviRoCouldNotAddException extends TelviRoRuntimeException {

	/**
	 * Version number for Java serialization.
	 */
	private static final long serialVersionUID = -4214432264159407811L;

	public TelviRoCouldNotAddException() {
		super();
	}

	public TelviRoCouldNotAddException(String message) {
		super(message);
	}

	public TelviRoCouldNotAddException(Throwable cause) {
		super(cause);
	}

	public TelviRoCouldNotAddException(String message, Throwable cause) {
		super(message, cause);
	}
}
