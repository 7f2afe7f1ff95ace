/*
 * Each constructor forwards the message and cause directly to FoundationException, and the class
 * adds no state of its own.
 */
package com.mitebex.apex.exceptions;

import com.mitebex.foundation.exceptions.FoundationException;

/**
 * The base class of the checked exceptions of the application.
 */
public class TelviRoException extends FoundationException {

	/**
	 * Fixed version for Java serialization of this class.
	 */
	private static final long serialVersionUID = -328691715905899004L;

	public TelviRoException() {
		super();
	}

	public TelviRoException(String message) {
		super(message);
	}

	public TelviRoException(Throwable cause) {
		super(cause);
	}

	public TelviRoException(String message, Throwable cause) {
		super(message, cause);
	}
}
