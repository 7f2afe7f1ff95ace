/*
 * TelviRoRuntimeException subclass for use before initialization; its four constructors pass the
 * message and cause unchanged to the superclass.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when an object is used before it has been initialized.
 */
public class TelviRoUninitializedException extends TelviRoRuntimeException {

	/**
	 * Fixes the Java serialization version.
	 */
	private static final long serialVersionUID = -1278128578875364775L;

	public TelviRoUninitializedException() {
		super();
	}

	public TelviRoUninitializedException(String message) {
		super(message);
	}

	public TelviRoUninitializedException(Throwable cause) {
		super(cause);
	}

	public TelviRoUninitializedException(String message, Throwable cause) {
		super(message, cause);
	}
}
