/*
 * TelviRoRuntimeException subclass for failed database access; the four constructors forward the
 * message and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when the database could not be accessed.
 */
public class TelviRoDatabaseAccessException extends TelviRoRuntimeException {

	/**
	 * Serialization version of this class.
	 */
	private static final long serialVersionUID = -2724558053968306856L;

	public TelviRoDatabaseAccessException() {
		super();
	}

	public TelviRoDatabaseAccessException(String message) {
		super(message);
	}

	public TelviRoDatabaseAccessException(Throwable cause) {
		super(cause);
	}

	public TelviRoDatabaseAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
