/*
 * TelviRoRuntimeException subclass for failed database operations; the constructors forward the
 * message and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a database operation fails.
 */
public class TelviRoDatabaseException extends TelviRoRuntimeException {

	/**
	 * Serialization version of this class.
	 */
	private static final long serialVersionUID = 462131824829681416L;

	public TelviRoDatabaseException() {
		super();
	}

	public TelviRoDatabaseException(String message) {
		super(message);
	}

	public TelviRoDatabaseException(Throwable cause) {
		super(cause);
	}

	public TelviRoDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
