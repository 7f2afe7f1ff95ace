/*
 * TelviRoRuntimeException subclass for a failed save or update; its four constructors forward the
 * message and cause to the superclass unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when an object could not be saved or updated.
 */
public class TelviRoCouldNotSaveOrUpdateException extends TelviRoRuntimeException {

	/**
	 * Fixes the Java serialization version.
	 */
	private static final long serialVersionUID = 1729307124722325904L;

	public TelviRoCouldNotSaveOrUpdateException() {
		super();
	}

	public TelviRoCouldNotSaveOrUpdateException(String message) {
		super(message);
	}

	public TelviRoCouldNotSaveOrUpdateException(Throwable cause) {
		super(cause);
	}

	public TelviRoCouldNotSaveOrUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
