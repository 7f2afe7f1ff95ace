/*
 * TelviRoRuntimeException subclass for failed removals; the four constructors forward the message
 * and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when an object could not be removed.
 */
public class TelviRoCouldNotRemoveException extends TelviRoRuntimeException {

	/**
	 * Version number for Java serialization.
	 */
	private static final long serialVersionUID = -3715975224085453399L;

	public TelviRoCouldNotRemoveException() {
		super();
	}

	public TelviRoCouldNotRemoveException(String message) {
		super(message);
	}

	public TelviRoCouldNotRemoveException(Throwable cause) {
		super(cause);
	}

	public TelviRoCouldNotRemoveException(String message, Throwable cause) {
		super(message, cause);
	}
}
