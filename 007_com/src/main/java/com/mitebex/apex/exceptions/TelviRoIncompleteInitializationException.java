/*
 * TelviRoRuntimeException subclass for objects only partly set up; its four constructors pass the
 * message and cause unchanged to the superclass.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when an object has been only partly initialized.
 */
public class TelviRoIncompleteInitializationException extends TelviRoRuntimeException {

	/**
	 * Fixes this class's Java serialization version.
	 */
	private static final long serialVersionUID = -1719494088131168996L;

	public TelviRoIncompleteInitializationException() {
		super();
	}

	public TelviRoIncompleteInitializationException(String message) {
		super(message);
	}

	public TelviRoIncompleteInitializationException(Throwable cause) {
		super(cause);
	}

	public TelviRoIncompleteInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
