/*
 * Unchecked-style exception type for an unsupported configured database; its four constructors
 * pass message and cause unchanged to TelviRoRuntimeException, so it adds no state beyond its
 * type.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when the configured database is not a supported one.
 */
public class TelviRoUnsupportedDatabaseException extends TelviRoRuntimeException {

	/**
	 * Fixed so that serialized instances stay readable while the class shape does not change.
	 */
	private static final long serialVersionUID = -4316618857708562373L;

	public TelviRoUnsupportedDatabaseException() {
		super();
	}

	public TelviRoUnsupportedDatabaseException(String message) {
		super(message);
	}

	public TelviRoUnsupportedDatabaseException(Throwable cause) {
		super(cause);
	}

	public TelviRoUnsupportedDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
