/*
 * TelviRoRuntimeException subclass for failed task execution; the constructors forward the message
 * and cause unchanged.
 */
package com.mitebex.apex.exceptions;

/**
 * Thrown when the execution of a task fails.
 */
public class TelviRoExecutionException extends TelviRoRuntimeException {

	/**
	 * Serialization version of this class.
	 */
	private static final long serialVersionUID = 4130310653584610749L;

	public TelviRoExecutionException() {
		super();
	}

	public TelviRoExecutionException(String message) {
		super(message);
	}

	public TelviRoExecutionException(Throwable cause) {
		super(cause);
	}

	public TelviRoExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
