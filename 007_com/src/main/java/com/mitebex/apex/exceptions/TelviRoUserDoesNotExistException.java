/*
 * Signals a failed lookup of a user; the four constructors only forward message and cause to
 * TelviRoRuntimeException, adding no state of its own.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when a user that is looked up does not exist.
 */
public class TelviRoUserDoesNotExistException extends TelviRoRuntimeException {

	private static final long serialVersionUID = -2810244934274021437L;

	public TelviRoUserDoesNotExistException() {
		super();
	}

	public TelviRoUserDoesNotExistException(String message) {
		super(message);
	}

	public TelviRoUserDoesNotExistException(Throwable cause) {
		super(cause);
	}

	public TelviRoUserDoesNotExistException(String message, Throwable cause) {
		super(message, cause);
	}
}
